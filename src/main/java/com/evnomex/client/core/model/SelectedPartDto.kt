/*
 * Holds one selected part's media details as a kotlinx.serialization data class, with each
 * property bound to a snake_case JSON key through @SerialName.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only part_id must be present when decoding; every other key may be absent and then takes its
 * null default, so callers must null-check each of these fields before use.
 */
@Serializable
data class SelectedPartDto(
    @SerialName("part_id") val partId: Long,

    // nullable, as optional
    @SerialName("duration_sec") val durationSec: Double? = null,
    @SerialName("resolution") val resolution: String? = null,
    @SerialName("bitrate_bps")  val bitrateBps: Long? = null,
    @SerialName("video_codec")  val videoCodec: String? = null,

    // Optional part fields
    @SerialName("hdr_format") val hdrFormat: String? = null,
    @SerialName("fps") val fps: Double? = null,
    @SerialName("audio_codec") val audioCodec: String? = null,
    @SerialName("audio_bitrate_bps") val audioBitrateBps: Long? = null,
    @SerialName("audio_sample_rate_hz") val audioSampleRateHz: Int? = null,
    @SerialName("audio_bit_depth") val audioBitDepth: Int? = null,
    @SerialName("normalized_resolution_class") val normalizedResolutionClass: Int? = null,
    @SerialName("container") val container: String? = null
)
