/*
 * Passes each request through unchanged, then fires the callback after a 401 unless the path is a
 * login, TOTP or admin-adoption endpoint; the original response is always returned either way.
 */
package com.evnomex.client.core.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/** Signals the session is no longer valid when the server answers 401 on an authenticated call. */
class UnauthorizedInterceptor(private val onUnauthorized: () -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // A 401 from the login/adopt-admin endpoints is a credential challenge, not a session loss.
        if (response.code == 401 && !isAuthChallenge(request.url.encodedPath)) {
            onUnauthorized()
        }
        return response
    }

    /**
     * Suffix matching ignores any base path, so /api/v1/auth/login counts as a challenge, but a
     * trailing slash or a longer path would not.
     */
    private fun isAuthChallenge(path: String): Boolean =
        path.endsWith("/auth/login") ||
            path.endsWith("/auth/login/totp") ||
            path.endsWith("/auth/adopt-admin")
}
