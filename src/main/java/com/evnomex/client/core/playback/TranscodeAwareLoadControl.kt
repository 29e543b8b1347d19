/*
 * Load control that changes only the playback-start decision while a transcode is running, and
 * otherwise defers to the base class. The plan's ahead and startup durations and target byte size
 * go to the base constructor. configure sets the transcoding flag and known duration, and
 * shouldStartPlayback reads them. Both fields are volatile, so each read sees the latest values.
 */
package com.evnomex.client.core.playback

import androidx.media3.common.C
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator
import kotlin.math.max

/**
 * 트랜스코딩 중에는 재생 시작에 필요한 버퍼를 최소 3초(남은 미디어 길이 이내)로 요구하는 로드 컨트롤.
 *
 * 트랜스코딩이 아닐 때의 판단은 기본 구현에 위임한다.
 */
class TranscodeAwareLoadControl(
    private val plan: VideoBufferPlan
) : DefaultLoadControl(
    DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
    plan.aheadMs,
    plan.aheadMs,
    plan.aheadMs,
    plan.aheadMs,
    plan.startupMs,
    plan.startupMs,
    plan.startupMs,
    plan.startupMs,
    plan.targetBufferBytes,
    false,
    false,
    0,
    false
) {
    @Volatile private var transcoding = false
    @Volatile private var knownDurationMs: Long? = null

    fun configure(transcoding: Boolean, knownDurationMs: Long?) {
        this.transcoding = transcoding
        // Non-positive durations become null, meaning unknown, which skips the remaining-media
        // cap.
        this.knownDurationMs = knownDurationMs?.takeIf { it > 0L }
    }

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        if (!transcoding) return super.shouldStartPlayback(parameters)
        // Startup target in microseconds is the larger of plan.startupMs and 3000 ms, for example
        // startupMs 1500 gives 3,000,000 µs.
        val minimumStart = max(plan.startupMs, TRANSCODE_STARTUP_BUFFER_MS).toLong() * 1_000L
        // Remaining media, clamped at 0; duration 10,000 ms at position 8,500,000 µs leaves
        // 1,500,000 µs, which then lowers required.
        val remainingMedia = knownDurationMs?.let { duration ->
            (duration * 1_000L - parameters.playbackPositionUs.coerceAtLeast(0L)).coerceAtLeast(0L)
        }
        val required = remainingMedia?.let { minOf(minimumStart, it) } ?: minimumStart
        // At or past the known end nothing more can be buffered, so playback starts at once.
        if (required <= 0L) return true
        // Converts buffered media time to play time at the current speed, so at 2x, 6 s of media
        // counts as 3 s.
        val buffered = Util.getPlayoutDurationForMediaDuration(
            parameters.bufferedDurationUs,
            parameters.playbackSpeed
        )
        return buffered >= required
    }

    private companion object {
        const val TRANSCODE_STARTUP_BUFFER_MS = 3_000
    }
}
