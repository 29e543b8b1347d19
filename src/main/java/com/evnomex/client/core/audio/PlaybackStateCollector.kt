/*
 * Watches each playback state to save progress and report it through the manager's wsReporter, and
 * to start prefetching the next track near the end. It reads and writes the manager's
 * last-observed identity, play flag and position, along with lastSavedAt and
 * prefetchAttemptedForTrackId.
 */
package com.evnomex.client.core.audio

import kotlin.math.abs

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateCollector(
    private val manager: AudioPlaybackManager,
) : FlowCollector<AudioPlaybackState> {
    override suspend fun emit(playback: AudioPlaybackState) {
        val now = System.currentTimeMillis()
        val item = playback.item
        // The identity prefers trackCode and falls back to "id:" plus trackId; it is null when
        // nothing is loaded.
        val currentTrackIdentity = item?.trackCode ?: item?.let { "id:${it.trackId}" }
        // A play/pause flip or a position jump of more than 30 s also counts. A flip is ignored
        // while lastObservedPlaying is still null.
        val seekedOrTrackChanged = currentTrackIdentity != manager.lastObservedTrackIdentity ||
            (manager.lastObservedPlaying != null && playback.isPlaying != manager.lastObservedPlaying) ||
            abs(playback.positionMs - manager.lastObservedPositionMs) > 30_000L
        // Without such a change, state is saved at most once every 5 s.
        val shouldPersist = seekedOrTrackChanged || now - manager.lastSavedAt >= 5_000
        if (item != null && shouldPersist) {
            manager.lastSavedAt = now
            manager.saveState(playback)
            manager.wsReporter.report(
                playback.positionMs,
                playback.durationMs.takeIf { it > 0 },
                if (playback.isPlaying) "playing" else "paused",
            )
        }
        val prefetchTriggerAt = playback.durationMs
            .takeIf { it > 0L }
            ?.let { duration -> maxOf((duration * 0.85).toLong(), duration - 30_000L) }
        if (item != null && prefetchTriggerAt != null && playback.positionMs >= prefetchTriggerAt) {
            // Runs once per trackId, so later emissions past the trigger point do not prefetch
            // again.
            if (manager.prefetchAttemptedForTrackId != item.trackId) {
                manager.prefetchAttemptedForTrackId = item.trackId
                manager.prefetchNextTrack()
            }
        }
        // These are updated after both checks, so each comparison above sees the previous
        // emission.
        manager.lastObservedTrackIdentity = currentTrackIdentity
        manager.lastObservedPlaying = playback.isPlaying
        manager.lastObservedPositionMs = playback.positionMs
    }
}
