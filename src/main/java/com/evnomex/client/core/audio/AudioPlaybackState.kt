/*
 * Snapshot of audio playback: the current queue item and its index, status flags, timing, and
 * playback info.
 */
package com.evnomex.client.core.audio

import com.evnomex.client.core.model.AudioQueueItem
import com.evnomex.client.core.model.PlaybackInfoDto

data class AudioPlaybackState(
    val item: AudioQueueItem? = null,
    val queueIndex: Int = -1,
    val queueSize: Int = 0,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val isReady: Boolean = false,
    val isEnded: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playbackInfo: PlaybackInfoDto? = null,
) {
    /**
     * Clamped to 0..1, and 0 when the duration isn't positive; for example, 30000 of 120000 ms
     * gives 0.25.
     */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

}
