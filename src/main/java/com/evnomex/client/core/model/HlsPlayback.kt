package com.evnomex.client.core.model

/**
 * Resultado de pedir un reproducible en el servidor: la URL del manifest HLS y el
 * [sessionId] de la sesión.
 */
data class HlsPlayback(
    val url: String,
    val sessionId: String,
    val subtitleIncluded: Boolean = false
)
