package com.evnomex.client.core.auth

import java.net.URI
import java.util.Locale

/** Normalizes user-entered server addresses into HTTP(S) connection candidates. */
object ServerAddressNormalizer {
    /** The preferred URL to store/describe, or an empty string when the input is not a usable HTTP(S) URL. */
    fun normalize(raw: String): String = candidates(raw).firstOrNull() ?: ""

    /**
     * Connection candidates in safest-first order. HTTPS is always preferred when available;
     * cleartext is offered only for private-network or local development hosts. Explicitly typed
     * HTTP is kept only for such hosts.
     */
    fun candidates(raw: String): List<String> {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return emptyList()

        val explicitScheme = trimmed.substringBefore("://", "").lowercase()
        val candidate = if (explicitScheme.isEmpty()) "https://$trimmed" else trimmed
        val uri = runCatching { URI(candidate) }.getOrElse { return emptyList() }
        val host = uri.host?.trimEnd('.')?.lowercase() ?: return emptyList()
        val scheme = uri.scheme.lowercase()

        if (uri.userInfo != null || scheme !in setOf("http", "https")) return emptyList()
        val https = uri.replaceScheme("https")
        return when {
            explicitScheme.isEmpty() && isPrivateOrLocalHost(host) ->
                listOf(https, uri.replaceScheme("http"))
            scheme == "https" -> listOf(https)
            isPrivateOrLocalHost(host) -> listOf(uri.replaceScheme("http"))
            else -> listOf(https)
        }
    }

    internal fun isPrivateOrLocalHost(host: String): Boolean {
        val unbracketed = host.removePrefix("[").removeSuffix("]").lowercase()
        if (unbracketed == "localhost" || unbracketed.endsWith(".localhost") ||
            unbracketed.endsWith(".local")
        ) return true

        val octets = unbracketed.split('.').mapNotNull(String::toIntOrNull)
        if (octets.size == 4 && octets.all { it in 0..255 }) {
            val first = octets[0]
            val second = octets[1]
            return first == 10 || first == 127 ||
                (first == 172 && second in 16..31) ||
                (first == 192 && second == 168) ||
                (first == 169 && second == 254)
        }

        // IPv6 loopback, unique-local (fc00::/7) and link-local (fe80::/10) ranges
        return unbracketed == "::1" || (':' in unbracketed && (unbracketed.startsWith("fc") ||
            unbracketed.startsWith("fd") || unbracketed.startsWith("fe8") ||
            unbracketed.startsWith("fe9") || unbracketed.startsWith("fea") ||
            unbracketed.startsWith("feb")))
    }

    private fun URI.replaceScheme(newScheme: String): String = URI(
        newScheme,
        null,
        host,
        port,
        path.takeIf { it.isNotEmpty() },
        query,
        null,
    ).toASCIIString().trimEnd('/')
}
