/*
 * Shares one lazily built OkHttp client for media reads: 15 s connect timeout, 30 s read timeout,
 * and redirects followed except between HTTP and HTTPS.
 */
package com.evnomex.client.core.player.native_

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object MediaHttp {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .build()
    }
}
