/*
 * Collects playback timing, frame, read and memory counters for one player and writes them to the
 * debug log. createIfEnabled returns an instance only in debug builds where the tag is loggable at
 * DEBUG. attach registers it as player, analytics and frame-metadata listener, and detach removes
 * all three. Frame callbacks and beginRead/endRead pairs add to atomic counters from whichever
 * threads call them. sample is rate-limited to one line per second; it reads and resets the
 * per-interval counters and logs them with decoder counters, heap figures and caller-supplied
 * cache stats, while each player state callback logs one event line at once.
 */
package com.evnomex.client.core.player.native_

import android.media.MediaFormat
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.evnomex.client.BuildConfig
import java.util.concurrent.atomic.AtomicLong

/**
 * Opt-in playback probe for debug builds.
 *
 * Enabled with:
 * `adb shell setprop log.tag.MaruPlaybackProbe DEBUG`
 *
 * It samples at most once per second and exists only in debug builds with the debug log tag
 * enabled, so normal users and release installs do not pay diagnostic costs.
 */
class NativePlaybackDiagnostics private constructor() :
    Player.Listener,
    AnalyticsListener,
    VideoFrameMetadataListener {
    /**
     * Per-instance number from the shared counter, starting at 1. It prefixes every log line so
     * lines from successive probes can be told apart.
     */
    private val id = nextId.incrementAndGet()
    /**
     * Elapsed-realtime of the last logged sample. Starting at 0 lets the first sample call log
     * once the device has been up for more than a second.
     */
    private var sampledAtMs = 0L

    /**
     * Frame-callback counters, written by the frame metadata callback and read and reset by
     * sample. The gap fields hold the largest interval seen since the last sample.
     */
    private val frameCount = AtomicLong()
    /**
     * A value of 0 here and in lastReleaseNs means no frame has been seen yet, so the first frame
     * records no gap.
     */
    private val lastCallbackNs = AtomicLong()
    private val lastReleaseNs = AtomicLong()
    private val latestPtsUs = AtomicLong()
    private val maxCallbackGapNs = AtomicLong()
    private val maxReleaseGapNs = AtomicLong()

    /**
     * Read counters fed by beginRead/endRead. activeReads is a live gauge that sample only reads;
     * the others are per-interval totals that sample resets.
     */
    private val activeReads = AtomicLong()
    private val completedReads = AtomicLong()
    private val readBytes = AtomicLong()
    private val readErrors = AtomicLong()
    private val readNs = AtomicLong()
    private val maxReadNs = AtomicLong()

    companion object {
        private const val TAG = "MaruPlaybackProbe"
        // Shared across instances so each new probe gets the next id.
        private val nextId = AtomicLong()

        // Both conditions must hold, so callers keep a nullable probe and reach it through ?.
        // everywhere.
        fun createIfEnabled(): NativePlaybackDiagnostics? =
            if (BuildConfig.DEBUG && Log.isLoggable(TAG, Log.DEBUG)) NativePlaybackDiagnostics() else null
    }

    /**
     * Registers on all three listener channels; the same player must later be passed to detach, or
     * callbacks keep arriving.
     */
    fun attach(player: ExoPlayer) {
        player.addListener(this)
        player.addAnalyticsListener(this)
        player.setVideoFrameMetadataListener(this)
        event("attach player=${System.identityHashCode(player)}")
    }

    fun detach(player: ExoPlayer) {
        player.removeListener(this)
        player.removeAnalyticsListener(this)
        player.clearVideoFrameMetadataListener(this)
        event("detach")
    }

    /**
     * Starts timing one read. The returned timestamp must be handed back to endRead exactly once
     * for each call, or the activeReads gauge drifts.
     */
    fun beginRead(): Long {
        activeReads.incrementAndGet()
        return System.nanoTime()
    }

    fun endRead(
        startedNs: Long,
        bytes: Int,
        failed: Boolean,
    ) {
        // Clamped at zero so a duration can never lower the totals. For example, a start of
        // 1_000_000 ns and an end of 3_500_000 ns gives 2_500_000 ns, which sample reports as 2500
        // µs.
        val durationNs = (System.nanoTime() - startedNs).coerceAtLeast(0)
        completedReads.incrementAndGet()
        // Results of zero or fewer bytes, such as a negative end-of-input result, add nothing to
        // the byte total but still count as a completed read.
        if (bytes > 0) readBytes.addAndGet(bytes.toLong())
        if (failed) readErrors.incrementAndGet()
        readNs.addAndGet(durationNs)
        maxReadNs.recordMax(durationNs)
        // Decremented last, so the gauge drops only after the read has been counted.
        activeReads.decrementAndGet()
    }

    @androidx.annotation.OptIn(UnstableApi::class)
    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?,
    ) {
        // getAndSet stores the new timestamps and returns the previous ones. For example,
        // callbacks at 100 ms and then 141.7 ms give a 41.7 ms gap, which replaces the stored
        // maximum only if it is larger.
        val callbackNs = System.nanoTime()
        val previousCallback = lastCallbackNs.getAndSet(callbackNs)
        val previousRelease = lastReleaseNs.getAndSet(releaseTimeNs)
        if (previousCallback != 0L) maxCallbackGapNs.recordMax(callbackNs - previousCallback)
        if (previousRelease != 0L) maxReleaseGapNs.recordMax(releaseTimeNs - previousRelease)
        latestPtsUs.set(presentationTimeUs)
        frameCount.incrementAndGet()
    }

    @androidx.annotation.OptIn(UnstableApi::class)
    fun sample(
        player: ExoPlayer,
        cacheStats: () -> Map<String, Long>,
    ) {
        val now = SystemClock.elapsedRealtime()
        // Returns with no side effects unless 1000 ms have passed since the last logged line, so
        // the counters keep accumulating until a call is accepted. Calls at 10_000, 10_400 and
        // 11_000 ms log at 10_000 and 11_000.
        if (now - sampledAtMs < 1_000L) return
        sampledAtMs = now

        // Counters are null when the player has no video decoder counters; the line then prints
        // null for those fields.
        val counters = player.videoDecoderCounters
        counters?.ensureUpdated()
        val runtime = Runtime.getRuntime()
        val audioFormat = player.audioFormat
        // Each getAndSet(0) resets its counter, so the line covers only the interval since the
        // previous sample. Nanosecond sums are divided by 1000 to print microseconds. cacheStats
        // is called only when a line is actually logged.
        event(
            "sample state=${player.playbackState} playing=${player.isPlaying} " +
                "pwr=${player.playWhenReady} suppression=${player.playbackSuppressionReason} " +
                "loading=${player.isLoading} positionMs=${player.currentPosition} " +
                "bufferedMs=${player.totalBufferedDuration} frames=${frameCount.getAndSet(0)} " +
                "ptsUs=${latestPtsUs.get()} callbackGapUs=${maxCallbackGapNs.getAndSet(0) / 1000} " +
                "releaseGapUs=${maxReleaseGapNs.getAndSet(0) / 1000} " +
                "queued=${counters?.queuedInputBufferCount} rendered=${counters?.renderedOutputBufferCount} " +
                "dropped=${counters?.droppedBufferCount} skipped=${counters?.skippedOutputBufferCount} " +
                "droppedToKeyframe=${counters?.droppedToKeyframeCount} " +
                "decoderInits=${counters?.decoderInitCount} decoderReleases=${counters?.decoderReleaseCount} " +
                "activeReads=${activeReads.get()} reads=${completedReads.getAndSet(0)} " +
                "readBytes=${readBytes.getAndSet(0)} readTotalUs=${readNs.getAndSet(0) / 1000} " +
                "readMaxUs=${maxReadNs.getAndSet(0) / 1000} readErrors=${readErrors.getAndSet(0)} " +
                "heapBytes=${runtime.totalMemory() - runtime.freeMemory()} " +
                "totalHeapBytes=${runtime.totalMemory()} maxHeapBytes=${runtime.maxMemory()} " +
                "nativeHeapBytes=${Debug.getNativeHeapAllocatedSize()} " +
                "audio=${audioFormat?.sampleMimeType}/${audioFormat?.channelCount}/" +
                "${audioFormat?.sampleRate} cache=${cacheStats()}",
        )
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        event("state=$playbackState")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        event("playing=$isPlaying")
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
        event("pwr=$playWhenReady reason=$reason")
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        event("suppression=$playbackSuppressionReason")
    }

    override fun onPlayerError(error: PlaybackException) {
        event("error=${error.errorCodeName}")
    }

    override fun onAudioUnderrun(
        eventTime: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
        event(
            "audioUnderrun bufferSize=$bufferSize bufferSizeMs=$bufferSizeMs " +
                "elapsedSinceFeedMs=$elapsedSinceLastFeedMs",
        )
    }

    override fun onDroppedVideoFrames(
        eventTime: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        event("droppedFrames=$droppedFrames intervalMs=$elapsedMs")
    }

    /**
     * Single log sink. Every line carries the probe id and an elapsed-realtime timestamp in
     * milliseconds.
     */
    private fun event(message: String) {
        android.util.Log.d(TAG, "id=$id atMs=${SystemClock.elapsedRealtime()} $message")
    }
}

/**
 * Lock-free maximum. It retries compareAndSet until it stores value or another thread has stored
 * something at least as large. With current 5 and value 8, the CAS 5→8 succeeds; if another thread
 * has raced to 9 first, rereading 9 ends the loop.
 */
private fun AtomicLong.recordMax(value: Long) {
    var current = get()
    while (value > current && !compareAndSet(current, value)) current = get()
}
