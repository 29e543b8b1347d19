/*
 * Declares two parameterless GET endpoints that read the server capabilities and the language
 * display data.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.LanguageDisplayResponse
import com.evnomex.client.core.model.ServerCapabilities
import retrofit2.http.GET

interface ServerApi {
    @GET("server/capabilities")
    suspend fun capabilities(): ServerCapabilities

    @GET("languages/display")
    suspend fun languageDisplay(): LanguageDisplayResponse
}
