/*
 * Rebuilds every outgoing request with a fixed device ID header and a platform header that is
 * computed again on each call, then forwards it down the chain.
 */
package com.evnomex.client.core.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the device ID and client platform headers to every request, plus the bearer token when present.
 */
class AuthHeaderInterceptor(
    private val tokenProvider: () -> String?,
    private val deviceId: String,
    private val platformProvider: () -> String = { "general" },
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header("X-Device-Id", deviceId)
            .header("X-Client-Platform", platformProvider())

        val token = tokenProvider()
        // A null, empty or whitespace-only token sends the request without any Authorization
        // header rather than an empty bearer value.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        return chain.proceed(builder.build())
    }
}
