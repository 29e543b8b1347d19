/*
 * Holds one playable file version of a media item, decoded from snake_case JSON with
 * kotlinx.serialization. Only part_id and metadata_item_id are required; any other missing key
 * falls back to null, false or an empty file path.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * directPlay has no backing field, so it is neither serialized nor part of equals. Its match is
 * exact and case-sensitive: a null or "DIRECT_PLAY" playbackMethod gives false.
 */
@Serializable
data class PlaybackVersionOption(
    @SerialName("part_id") val partId: Long,
    @SerialName("metadata_item_id") val metadataItemId: Long,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("season_name") val seasonName: String? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    val resolution: String? = null,
    @SerialName("resolution_class") val resolutionClass: Int? = null,
    @SerialName("resolution_label") val resolutionLabel: String? = null,
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("video_codec") val videoCodec: String? = null,
    @SerialName("audio_codec") val audioCodec: String? = null,
    @SerialName("playback_method") val playbackMethod: String? = null,
    val dubbed: Boolean = false,
    @SerialName("dubbed_language") val dubbedLanguage: String? = null,
    @SerialName("dubbed_audio_stream_index") val dubbedAudioStreamIndex: Int? = null,
    @SerialName("file_path") val filePath: String = "",
) {
    /** The server plays this version without transcoding ("direct_play", like DecisionResponse.decision). */
    val directPlay: Boolean get() = playbackMethod == "direct_play"
}
