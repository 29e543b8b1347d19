/*
 * Holds one movie part decoded from serialized data, such as its duration, resolution, bitrate and
 * codecs, and turns it into a PlaybackSource with the same technical fields.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only partId is required; any other key may be absent and then decodes to null, while SerialName
 * maps the snake_case keys onto these properties.
 */
@Serializable
data class MoviePart(
    @SerialName("part_id") val partId: Long,
    @SerialName("part_index") val partIndex: Int? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    val resolution: String? = null,
    @SerialName("resolution_class") val resolutionClass: Int? = null,
    @SerialName("normalized_resolution_class") val normalizedResolutionClass: Int? = null,
    @SerialName("bitrate_bps") val bitrateBps: Long? = null,
    @SerialName("video_codec") val videoCodec: String? = null,
    @SerialName("audio_codec") val audioCodec: String? = null,
    @SerialName("audio_channels") val audioChannels: Int? = null,
    @SerialName("hdr_format") val hdrFormat: String? = null,
) {
    /**
     * Copies each field across unchanged except partIndex, which is not passed to PlaybackSource.
     */
    fun toPlaybackSource(): PlaybackSource = PlaybackSource(
        partId = partId,
        durationSec = durationSec,
        resolution = resolution,
        resolutionClass = resolutionClass,
        normalizedResolutionClass = normalizedResolutionClass,
        bitrateBps = bitrateBps,
        videoCodec = videoCodec,
        audioCodec = audioCodec,
        audioChannels = audioChannels,
        hdrFormat = hdrFormat,
    )
}
