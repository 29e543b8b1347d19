/*
 * Describes one playable media part, deserialized from snake_case JSON keys, and derives
 * resolution figures from it. Missing keys become null, except audioClientCompatible, which
 * defaults to false.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaybackSource(
    @SerialName("part_id") val partId: Long? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    val resolution: String? = null,
    @SerialName("resolution_class") val resolutionClass: Int? = null,
    @SerialName("normalized_resolution_class") val normalizedResolutionClass: Int? = null,
    @SerialName("bitrate_bps") val bitrateBps: Long? = null,
    @SerialName("video_codec") val videoCodec: String? = null,
    @SerialName("audio_codec") val audioCodec: String? = null,
    @SerialName("audio_channels") val audioChannels: Int? = null,
    @SerialName("audio_client_compatible") val audioClientCompatible: Boolean = false,
    @SerialName("hdr_format") val hdrFormat: String? = null,
    @SerialName("file_size") val fileSize: Long? = null,
) {
    companion object {
        /**
         * Takes the digits after the first lowercase 'x', so "1920x1080" gives 1080; a string
         * without 'x' or with a non-numeric tail gives null.
         */
        fun resolutionHeight(resolution: String?): Int? {
            return resolution
                ?.substringAfter('x', "")
                ?.toIntOrNull()
        }

        fun normalizedResolutionClass(source: PlaybackSource): Int? {
            // Stored classes win over parsing: normalizedResolutionClass first, then
            // resolutionClass, and only then the resolution string.
            source.normalizedResolutionClass?.let { return it }
            source.resolutionClass?.let { return it }

            val parts = source.resolution
                ?.trim()
                ?.split(Regex("[xX×]"), limit = 2)
                ?.mapNotNull { it.toIntOrNull() }
                ?: return null

            // Non-numeric pieces are dropped by mapNotNull, so "1920xabc" leaves one number and
            // returns null.
            if (parts.size != 2) return null
            val width = parts[0]
            val height = parts[1]

            // Bucket "WIDTHxHEIGHT" into the nearest standard class; below 480 the raw height is used.
            return when {
                width >= 3840 || height >= 2160 -> 2160
                // Either dimension qualifies: 1440x1080 fails the width test, but its height gives
                // 1080.
                width >= 1920 || height >= 1080 -> 1080
                width >= 1280 || height >= 720 -> 720
                width >= 854 || height >= 480 -> 480
                else -> height
            }
        }
    }
}
