package com.evnomex.client.core.image

/**
 * Turns a relative server image path into a full URL by prepending the base.
 * Absolute URLs pass through untouched, and null/blank stays null.
 */
class ServerImageResolver(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')

    fun resolve(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "$base/${url.trimStart('/')}"
        }
    }
}
