/*
 * Sends each OkHttp log line to logcat under one tag after masking ticket values.
 */
package com.evnomex.client.core.network.interceptor

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Forwards OkHttp traffic to logcat with stream tickets redacted (`ticket=***`).
 */
object TicketRedactingLogger : HttpLoggingInterceptor.Logger {
    /**
     * A value ends at the next ampersand or whitespace, so later query parameters stay readable.
     */
    private val ticketRegex = Regex("ticket=[^&\\s]+")
    override fun log(message: String) {
        Log.d("MaruHttp", message.replace(ticketRegex, "ticket=***"))
    }
}
