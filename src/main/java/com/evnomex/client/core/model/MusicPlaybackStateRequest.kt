/*
 * Carries a snapshot of music playback for serialization: the current track and position, where
 * playback was started from, the order, repeat and shuffle settings, and the following track. Each
 * property is written and read under the snake_case key given by its SerialName.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only trackId, positionMs, originType, playbackOrder and repeatMode lack defaults, so they must
 * be supplied when constructing and when decoding; all other fields may be left out and fall back
 * to null or a default-constructed MusicShuffleState.
 */
@Serializable
data class MusicPlaybackStateRequest(
    @SerialName("track_code") val trackCode: String? = null,
    @SerialName("track_id") val trackId: Long,
    @SerialName("position_ms") val positionMs: Long,
    @SerialName("duration_ms") val durationMs: Long? = null,
    @SerialName("origin_type") val originType: String,
    @SerialName("origin_playlist_id") val originPlaylistId: Long? = null,
    @SerialName("origin_preset_key") val originPresetKey: String? = null,
    @SerialName("origin_code") val originCode: String? = null,
    @SerialName("origin_name") val originName: String? = null,
    @SerialName("origin_position") val originPosition: Int? = null,
    @SerialName("playback_order") val playbackOrder: String,
    @SerialName("repeat_mode") val repeatMode: String,
    @SerialName("shuffle_state") val shuffleState: MusicShuffleState = MusicShuffleState(),
    @SerialName("playlist_content_version") val playlistContentVersion: Long? = null,
    @SerialName("next_track_code") val nextTrackCode: String? = null,
    @SerialName("next_track_id") val nextTrackId: Long? = null,
    @SerialName("source_server_id") val sourceServerId: Long? = null,
    @SerialName("source_track_id") val sourceTrackId: Long? = null,
)
