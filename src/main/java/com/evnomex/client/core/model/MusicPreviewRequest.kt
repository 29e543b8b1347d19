/*
 * Models a music preview request whose properties serialize under snake_case names.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only nextTrackId is required; the other fields default to null and may be omitted.
 */
@Serializable
data class MusicPreviewRequest(
    @SerialName("next_track_code")
    val nextTrackCode: String? = null,
    @SerialName("next_track_id")
    val nextTrackId: Long,
    @SerialName("origin_preset_key")
    val originPresetKey: String? = null,
    @SerialName("playlist_content_version")
    val playlistContentVersion: Long? = null,
)
