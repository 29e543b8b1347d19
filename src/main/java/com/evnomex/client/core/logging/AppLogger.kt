/*
 * Wraps Android Log so each message passes through scrub, which masks ticket query values, Bearer
 * tokens and JSON token fields before writing.
 */
package com.evnomex.client.core.logging

import android.util.Log

object AppLogger {
    /**
     * Applied in list order; each pattern replaces the whole match and keeps only the key name.
     */
    private val redactions = listOf(
        Regex("ticket=[^&\\s]+") to "ticket=***",
        Regex("Bearer\\s+[A-Za-z0-9._-]+") to "Bearer ***",
        Regex("\"token\"\\s*:\\s*\"[^\"]+\"") to "\"token\":\"***\"",
    )

    fun d(tag: String, message: String): Int = Log.d(tag, scrub(message))

    fun w(tag: String, message: String): Int = Log.w(tag, scrub(message))

    fun e(tag: String, message: String, throwable: Throwable? = null): Int = Log.e(tag, scrub(message), throwable)

    fun scrub(message: String): String {
        var scrubbed = message
        redactions.forEach { (pattern, replacement) ->
            scrubbed = pattern.replace(scrubbed, replacement)
        }
        return scrubbed
    }
}
