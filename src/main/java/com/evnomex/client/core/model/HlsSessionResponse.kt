/*
 * Deserializes an HLS session reply, mapping snake_case JSON keys to the properties; keys missing
 * from the JSON take the defaults shown, such as 6-second segments and a 90-second idle TTL.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HlsSessionResponse(
    @SerialName("session_id") val sessionId: String,
    val playlist: String,
    @SerialName("segment_sec") val segmentSec: Int = 6,
    @SerialName("start_ms") val startMs: Long = 0,
    @SerialName("idle_ttl_sec") val idleTtlSec: Int = 90,
    @SerialName("subtitle_included") val subtitleIncluded: Boolean = false,
)
