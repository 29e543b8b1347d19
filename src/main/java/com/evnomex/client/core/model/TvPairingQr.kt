/*
 * Pairing QR payload whose version falls back to 1 when decoded input omits it.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TvPairingQr(
    val version: Int = 1,
    val endpoint: String,
    val nonce: String,
)
