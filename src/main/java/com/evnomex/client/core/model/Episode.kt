package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// An episode together with the media fields of its part, carried inline on
// the same object. See [toPlaybackSource] for how these become a
// [PlaybackSource].
@Serializable
data class Episode(
    val id: Long,
    val title: String? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("released_at") val releasedAt: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val summary: String? = null,
    @SerialName("part_id") val partId: Long? = null,
    @SerialName("subtitle_info") val subtitleInfo: List<SubtitleInfoBrief>? = null,
    val markers: List<Marker> = emptyList(),
    @SerialName("content_rating") val contentRating: Int? = null,
    @SerialName("show_content_rating") val showContentRating: Int? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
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
	@SerialName("preferred_dub") val preferredDub: Boolean = false,
) {
    // Builds the playback source from the inline part fields; null when the
    // episode has no part.
    fun toPlaybackSource(): PlaybackSource? =
        partId?.let { id ->
            PlaybackSource(
                partId = id,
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
                fileSize = fileSize,
            )
        }
}
