/*
 * Reports playback progress for one session to the progress repository. A coroutine loop sends a
 * "playing" report every 5 seconds while the adapter is playing. A state observer sends "paused"
 * or "completed_candidate" reports on state changes, and samples watch time when playback enters
 * PLAYING. Each report refreshes the adapter position, adds positionOffsetMs, chooses a duration,
 * samples the shared watch-time tracker, then launches the repository call in the caller's scope.
 * stop and finish cancel only the jobs that start registered.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.player.PlayerAdapter
import com.evnomex.client.core.player.PlayerState
import com.evnomex.client.domain.repository.ProgressRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the "playing → report every N seconds" loop and the "pause/stop → report now"
 * hooks for one playback session.
 */
class PlaybackSessionManager(
    private val adapter: PlayerAdapter,
    private val progressRepository: ProgressRepository,
    private val metadataItemId: Long?,
    private val partId: Long,
    private val federatedId: String? = null,
    private val playbackContextToken: String? = null,
    private val latestPlaybackContext: (() -> String?)? = null,
    private val onProgressAccepted: ((String?) -> Unit)? = null,
    private val clientSessionId: String? = null,
    private val libraryViewId: Long? = null,
    private val viewItemId: Long? = null,
    private val positionOffsetMs: Long = 0L,
    private val fallbackDurationMs: Long? = null,
    private val preferFallbackDuration: Boolean = false,
    private val watchTimeTracker: PlaybackWatchTimeTracker = PlaybackWatchTimeTracker(),
    private val onReport: ((positionMs: Long, durationMs: Long?, state: String) -> Unit)? = null,
) {
    /**
     * Holds the loop and the observer jobs that start launches, so stop can cancel them; calling
     * start twice adds a second pair.
     */
    private val jobs = mutableListOf<Job>()

    /** Begin the periodic loop + state observers. */
    fun start(scope: CoroutineScope) {
        jobs += scope.launch {
            while (isActive) {
                // The delay runs before the state check, so the first periodic report comes 5 s
                // after start, not at once.
                delay(REPORT_INTERVAL_MS)
                if (adapter.playbackState.value == PlayerState.PLAYING) report(scope, STATE_PLAYING)
            }
        }
        jobs += adapter.playbackState
            .onEach { state ->
                when (state) {
                    // Entering PLAYING sends no report; sampling here makes the tracker measure
                    // the next interval from this moment.
                    PlayerState.PLAYING -> sampleWatchTime(isPlaying = true)
                    PlayerState.PAUSED -> report(scope, STATE_PAUSED)
                    PlayerState.ENDED -> report(scope, STATE_COMPLETED_CANDIDATE)
                    else -> Unit
                }
            }
            .launchIn(scope)
    }

    fun stop() {
        // Sampling before cancelling closes the last playing interval in the tracker.
        sampleWatchTime(adapter.playbackState.value == PlayerState.PLAYING)
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    /** Flushes the latest position immediately. */
    fun flush(scope: CoroutineScope) {
        report(scope, STATE_PAUSED)
    }

    /** Final flush + teardown. */
    fun finish(scope: CoroutineScope) {
        // The repository call for this report is launched in the given scope, not added to jobs,
        // so the stop that follows does not cancel it.
        report(scope, STATE_STOPPED)
        stop()
    }

    private fun report(scope: CoroutineScope, state: String) {
        adapter.refreshPosition()
        val info = adapter.position.value
        // Example: offset 60000 and player position 12000 are reported as 72000.
        val absolutePositionMs = positionOffsetMs + info.positionMs
        // The fallback wins when preferred and present; otherwise a positive player duration is
        // used, else the fallback, which may be null, e.g. player duration 0 with no fallback
        // gives null.
        val reportedDurationMs =
            when {
                preferFallbackDuration && fallbackDurationMs != null -> fallbackDurationMs
                info.durationMs > 0L -> info.durationMs
                else -> fallbackDurationMs
            }
        onReport?.invoke(absolutePositionMs, reportedDurationMs, state)
        // onReport has already run for every state; without a duration, only a stopped report goes
        // on to the tracker and the repository.
        if (reportedDurationMs == null && state != STATE_STOPPED) return
        val watchedTimeMs =
            watchTimeTracker.sample(absolutePositionMs, adapter.playbackState.value == PlayerState.PLAYING)
        // The supplier's token takes precedence; the constructor token is used when there is no
        // supplier or it returns null.
        val contextToken = latestPlaybackContext?.invoke() ?: playbackContextToken
        scope.launch {
            val outcome =
                progressRepository.report(
                    partId,
                    absolutePositionMs,
                    reportedDurationMs,
                    state,
                    metadataItemId,
                    federatedId,
                    contextToken,
                    clientSessionId,
                    libraryViewId,
                    viewItemId,
                    watchedTimeMs,
                )
            // Only an Ok outcome hands back the token that was actually sent.
            if (outcome is Outcome.Ok) onProgressAccepted?.invoke(contextToken)
        }
    }

    private fun sampleWatchTime(isPlaying: Boolean) {
        adapter.refreshPosition()
        watchTimeTracker.sample(positionOffsetMs + adapter.position.value.positionMs, isPlaying)
    }

    private companion object {
        const val REPORT_INTERVAL_MS = 5_000L
        const val STATE_PLAYING = "playing"
        const val STATE_PAUSED = "paused"
        const val STATE_STOPPED = "stopped"
        const val STATE_COMPLETED_CANDIDATE = "completed_candidate"
    }
}
