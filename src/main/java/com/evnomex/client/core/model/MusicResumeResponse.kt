/*
 * Decodes a music-resume payload: whether playback can resume, which track at what position, its
 * origin, the ordering, repeat and shuffle settings, and the queue.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only resumable is required; any other absent key takes its default, and the snake_case keys map
 * through SerialName.
 */
@Serializable
data class MusicResumeResponse(
    val resumable: Boolean,
    val track: MusicResumeTrack? = null,
    @SerialName("position_ms") val positionMs: Long = 0,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val origin: MusicResumeOrigin? = null,
    @SerialName("playback_order") val playbackOrder: String = "sequential",
    @SerialName("repeat_mode") val repeatMode: String = "off",
    @SerialName("shuffle_state") val shuffleState: MusicShuffleState = MusicShuffleState(),
    val queue: List<MusicResumeTrack> = emptyList(),
)
