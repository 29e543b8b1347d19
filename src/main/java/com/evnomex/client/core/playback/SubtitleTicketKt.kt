@file:JvmName("SubtitleTicketKt")

package com.evnomex.client.core.playback

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** Extracts the `?ticket=` query value from a subtitle URL, if present. */
fun subtitleTicket(url: String): String? = runCatching {
    URI(url).rawQuery
        ?.split('&')
        ?.firstOrNull { it.isTicket() }
        ?.substringAfter('=')
        ?.let { URLDecoder.decode(it, "UTF-8") }
}.getOrNull()

/**
 * Subtitle URL with its ticket replaced by a fixed placeholder, so URLs that
 * differ only in their ticket compare equal.
 */
fun subtitleUrlKey(url: String): String = replaceSubtitleTicket(url, "__ticket__")

/** Rewrites the `?ticket=` query of a subtitle URL in place. */
fun replaceSubtitleTicket(url: String, ticket: String?): String {
    if (ticket.isNullOrBlank()) return url
    return runCatching {
        val uri = URI(url)
        val query = uri.rawQuery ?: return url
        val params = query.split('&')
        val hasTicket = params.any { it.isTicket() }
        if (!hasTicket) return url
        val newQuery = params.joinToString(separator = "&") { param ->
            if (param.isTicket()) {
                "ticket=${URLEncoder.encode(ticket, "UTF-8")}"
            } else {
                param
            }
        }
        val base = url.substringBefore('#').substringBefore('?')
        "$base?$newQuery" + (uri.rawFragment?.let { "#$it" } ?: "")
    }.getOrElse { url }
}

/** True if the decoded query-parameter name is exactly `ticket`. */
private fun String.isTicket(): Boolean = runCatching {
    URLDecoder.decode(substringBefore('='), "UTF-8") == "ticket"
}.getOrDefault(false)
