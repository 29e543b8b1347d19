/*
 * Holds an audio stream's codec and technical properties as decoded by kotlinx.serialization,
 * which maps the snake_case JSON keys onto these properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload that omits any key still decodes.
 */
@Serializable
data class AudioStreamInfoDto(
    val codec: String? = null,
    @SerialName("bitrate_kbps") val bitrateKbps: Int? = null,
    @SerialName("normalized_bitrate_kbps") val normalizedBitrateKbps: Int? = null,
    @SerialName("display_bitrate_kbps") val displayBitrateKbps: Int? = null,
    @SerialName("bitrate_class") val bitrateClass: String? = null,
    @SerialName("sample_rate_hz") val sampleRateHz: Int? = null,
    @SerialName("bit_depth") val bitDepth: Int? = null,
    val channels: Int? = null,
)
