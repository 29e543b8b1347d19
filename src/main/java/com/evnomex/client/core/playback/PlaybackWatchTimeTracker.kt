/*
 * Accumulates watched time from successive samples of media position, timed against a monotonic
 * clock. An interval is credited only if the previous sample was playing. Wall time is capped at
 * 15 s, and media advance must lie between zero and wall time plus 2 s. The credit is the smaller
 * of the two, and each call returns the running total.
 */
package com.evnomex.client.core.playback

import android.os.SystemClock
import kotlin.math.min

/** Measures media-time advancement while the player is actively playing. */
class PlaybackWatchTimeTracker(
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var previousElapsedMs: Long? = null
    private var previousPositionMs: Long? = null
    private var wasPlaying = false
    private var watchedMs = 0L

    @Synchronized
    fun sample(
        positionMs: Long,
        isPlaying: Boolean,
    ): Long {
        val now = elapsedRealtime()
        val priorElapsed = previousElapsedMs
        val priorPosition = previousPositionMs
        if (wasPlaying && priorElapsed != null && priorPosition != null) {
            // Example: 5000 ms wall with media advance 5300 falls inside 0..7000 and credits 5000;
            // advance 9000 credits nothing; a 20000 ms gap is cut to 15000.
            val elapsed = (now - priorElapsed).coerceIn(0L, MAX_SAMPLE_GAP_MS)
            val media = positionMs - priorPosition
            // Count only forward progress within a small tolerance of wall time; larger jumps are ignored.
            if (media in 0L..(elapsed + POSITION_TOLERANCE_MS)) {
                watchedMs += min(elapsed, media)
            }
        }
        previousElapsedMs = now
        previousPositionMs = positionMs
        // The state stored here decides whether the next interval counts.
        wasPlaying = isPlaying
        return watchedMs
    }

    private companion object {
        const val MAX_SAMPLE_GAP_MS = 15_000L
        const val POSITION_TOLERANCE_MS = 2_000L
    }
}
