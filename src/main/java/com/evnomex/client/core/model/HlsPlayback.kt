package com.evnomex.client.core.model

/**
 * Result of asking the server for something playable: the HLS manifest URL and the
 * session's [sessionId].
 */
data class HlsPlayback(
    val url: String,
    val sessionId: String,
    val subtitleIncluded: Boolean = false
)
