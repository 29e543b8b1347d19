/*
 * Holds a decoded playback description: mode and method, whether and why transcoding happens, and
 * source and output audio and video details.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes: absent objects become null
 * and an absent is_transcoding becomes false.
 */
@Serializable
data class PlaybackInfoDto(
    val kind: String? = null,
    @SerialName("playback_mode") val playbackMode: String? = null,
    @SerialName("playback_method") val playbackMethod: String? = null,
    @SerialName("is_transcoding") val isTranscoding: Boolean = false,
    @SerialName("transcode_reason") val transcodeReason: String? = null,
    @SerialName("source_audio") val sourceAudio: AudioStreamInfoDto? = null,
    @SerialName("output_audio") val outputAudio: AudioStreamInfoDto? = null,
    @SerialName("source_video") val sourceVideo: SourceVideoInfoDto? = null,
    @SerialName("output_video") val outputVideo: OutputVideoInfoDto? = null,
    val audio: VideoAudioInfoDto? = null,
    val subtitle: VideoSubtitleInfoDto? = null,
)
