/*
 * Retrofit suspend call that fetches all home screen sections in one request.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.HomeSectionsResponse

import retrofit2.http.GET

interface HomeApi {
    @GET("home/sections") suspend fun sections(): HomeSectionsResponse
}
