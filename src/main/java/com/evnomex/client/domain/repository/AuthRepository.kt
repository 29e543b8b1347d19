/*
 * Declares suspend operations for signing in, restoring and ending a session, managing a PIN, and
 * switching or deleting accounts, and each reports its result through Outcome. The login calls
 * return a LoginOutcome that can ask for a second TOTP step.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.SetupNeededResponse
import com.evnomex.client.core.model.UserProfile
import com.evnomex.client.core.network.Outcome

/**
 * 인증 리포지토리.
 */
interface AuthRepository {

    /**
     * The result type is nullable, so a successful Outcome may still carry no profile.
     */
    suspend fun restoreSession(): Outcome<UserProfile?>

    suspend fun me(): Outcome<UserProfile>

    suspend fun setupNeeded(baseUrl: String): Outcome<SetupNeededResponse>

    /**
     * When the result is RequireTotp, its challengeToken is submitted together with the code to
     * adoptAdminTotp.
     */
    suspend fun adoptAdmin(
        baseUrl: String,
        sourceUrl: String,
        username: String,
        password: String,
    ): Outcome<LoginOutcome>

    suspend fun adoptAdminTotp(
        baseUrl: String,
        sourceUrl: String,
        challengeToken: String,
        code: String,
    ): Outcome<LoginOutcome>

    /**
     * When the result is LoginOutcome.RequireTotp, its challengeToken is passed with the user's
     * code to loginTotp.
     */
    suspend fun login(baseUrl: String, username: String, password: String): Outcome<LoginOutcome>

    suspend fun loginTotp(
        baseUrl: String,
        challengeToken: String,
        code: String,
        trustDevice: Boolean,
    ): Outcome<LoginOutcome>

    suspend fun loginWithTvTicket(baseUrl: String, ticket: String): Outcome<LoginOutcome>

    suspend fun logout(): Outcome<Unit>

    suspend fun setPin(pin: String, confirmation: String): Outcome<Unit>

    suspend fun clearPin(pin: String): Outcome<Unit>

    suspend fun verifyPin(pin: String): Outcome<Unit>

    /**
     * pin defaults to null, so callers may omit it.
     */
    suspend fun switchAccount(serverId: Long, pin: String? = null): Outcome<UserProfile>

    suspend fun deleteCurrentAccount(pin: String? = null): Outcome<Unit>
}
