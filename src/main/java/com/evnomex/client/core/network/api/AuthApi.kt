/*
 * Declares Retrofit suspend endpoints for server health, first-run admin setup, the sign-in flows
 * and the signed-in user's PIN and account. Paths have no leading slash, so Retrofit resolves them
 * under the base URL's path. Every sign-in variant (adopt-admin, password, TOTP step, TV code
 * redeem) yields the same LoginResponse, and the PIN calls all answer with OkResponse.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.AccountPinRequest
import com.evnomex.client.core.model.AccountPinSetRequest
import com.evnomex.client.core.model.AdoptAdminRequest
import com.evnomex.client.core.model.HealthResponse
import com.evnomex.client.core.model.LoginRequest
import com.evnomex.client.core.model.LoginResponse
import com.evnomex.client.core.model.LogoutResponse
import com.evnomex.client.core.model.OkResponse
import com.evnomex.client.core.model.SetupNeededResponse
import com.evnomex.client.core.model.TotpRequest
import com.evnomex.client.core.model.TvLoginRedeemRequest
import com.evnomex.client.core.model.UserProfile

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT

/** Auth and account endpoints. */
interface AuthApi {
    @GET("health") suspend fun health(): HealthResponse
    @GET("auth/setup-needed") suspend fun setupNeeded(): SetupNeededResponse
    @POST("auth/adopt-admin") suspend fun adoptAdmin(@Body body: AdoptAdminRequest): LoginResponse
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): LoginResponse
    @POST("auth/login/totp") suspend fun loginTotp(@Body body: TotpRequest): LoginResponse
    @POST("auth/tv-login/redeem") suspend fun redeemTvLogin(@Body body: TvLoginRedeemRequest): LoginResponse
    @POST("auth/logout") suspend fun logout(): LogoutResponse
    @GET("auth/me") suspend fun me(): UserProfile
    @PUT("users/me/pin") suspend fun setPin(@Body body: AccountPinSetRequest): OkResponse
    @POST("users/me/pin/verify") suspend fun verifyPin(@Body body: AccountPinRequest): OkResponse
    @HTTP(method = "DELETE", path = "users/me/pin", hasBody = true)
    suspend fun clearPin(@Body body: AccountPinRequest): OkResponse
    /**
     * Account deletion is a POST carrying the same PIN body as verify and clear.
     */
    @POST("users/me/delete") suspend fun deleteAccount(@Body body: AccountPinRequest): OkResponse
}
