/*
 * Holds one movie as decoded from JSON: library metadata plus the technical details of one
 * playable part, which it can turn into a PlaybackSource. Snake_case keys are mapped to Kotlin
 * names through SerialName, and toSource is the only logic.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id and title has a default, so a payload that omits any other key still
 * decodes; a missing audio_client_compatible reads as false rather than null.
 */
@Serializable
data class MovieRow(
    val id: Long,
    val title: String,
    @SerialName("sort_title") val sortTitle: String? = null,
    val year: Int? = null,
    @SerialName("tmdb_id") val tmdbId: Int? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("art_url") val artUrl: String? = null,
    val summary: String? = null,
    @SerialName("added_at") val addedAt: String? = null,
    @SerialName("content_rating") val contentRating: Int? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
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
) {
    /**
     * The part id gates the conversion: a row with part_id 42 yields a source for part 42, while a
     * row without part_id returns null even if its codec and duration fields are filled.
     */
    fun toSource(): PlaybackSource? = partId?.let {
        PlaybackSource(
            partId = it,
            durationSec = durationSec,
            resolution = resolution,
            resolutionClass = resolutionClass,
            normalizedResolutionClass = normalizedResolutionClass,
            bitrateBps = bitrateBps,
            videoCodec = videoCodec,
            audioCodec = audioCodec,
            audioChannels = audioChannels,
            audioClientCompatible = audioClientCompatible,
            hdrFormat = hdrFormat,
        )
    }
}
