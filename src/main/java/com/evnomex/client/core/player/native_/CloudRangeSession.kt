/*
 * Keeps the state of one cloud playback session: a byte cache sized by the current plan, traffic
 * counters, and a seek handshake keyed to readEpoch. beginSeek raises the epoch and records the
 * target time. confirmExtractorSeek attaches a byte position when the extractor seeks to that
 * exact time in the same epoch. followExtractorReposition can move that position until
 * claimSeekAnchor lets the first open at it claim the anchor. reset raises the epoch and clears
 * the handshake, so calls that carry an older epoch are refused.
 */
package com.evnomex.client.core.player.native_

import java.util.concurrent.atomic.AtomicLong

internal class CloudRangeSession {
    @Volatile var enabled = false
    val readEpoch = AtomicLong()
    var handlesUri: (String) -> Boolean = { false }
    @Volatile var plan = CloudRangePolicy.plan(null, null)
    @Volatile var cache = CloudByteCache(plan.cacheBytes)
    @Volatile private var seekState: SeekState? = null
    val cacheHits = AtomicLong()
    val cacheBytes = AtomicLong()
    val networkBytes = AtomicLong()
    val requests = AtomicLong()

    /**
     * Returns -1 while no seek is being tracked.
     */
    val seekEpoch: Long
        get() = seekState?.epoch ?: -1L

    @Synchronized
    fun beginSeek(positionMs: Long) {
        // Milliseconds become microseconds, for example 2500 ms becomes 2_500_000 µs, and
        // confirmExtractorSeek needs exactly this value.
        seekState = SeekState(readEpoch.incrementAndGet(), positionMs * 1_000L)
    }

    @Synchronized
    fun confirmExtractorSeek(position: Long, timeUs: Long): Long? {
        val state = seekState ?: return null
        // Refuses the seek if the epoch has moved on since beginSeek or if the extractor sought to
        // a different time.
        if (state.epoch != readEpoch.get() || state.timeUs != timeUs) return null
        seekState = state.copy(bytePosition = position)
        return state.epoch
    }

    @Synchronized
    fun followExtractorReposition(epoch: Long, position: Long) {
        val state = seekState ?: return
        if (state.epoch != epoch || epoch != readEpoch.get() || state.anchored) return
        // Until the anchor is claimed, the newest extractor position replaces the confirmed one.
        seekState = state.copy(bytePosition = position)
    }

    @Synchronized
    fun claimSeekAnchor(epoch: Long, position: Long): Boolean {
        val state = seekState ?: return false
        if (state.epoch != epoch || epoch != readEpoch.get()) return false
        // Nothing can be claimed until confirmExtractorSeek has recorded a byte position.
        val committed = state.bytePosition ?: return false
        // Only the first open at the confirmed byte position claims the anchor.
        val committedSeek = position == committed
        if (!committedSeek || state.anchored) return false
        seekState = state.copy(anchored = true)
        return true
    }

    fun reset(enabled: Boolean, plan: CloudRangePlan) {
        readEpoch.incrementAndGet(); seekState = null
        this.enabled = enabled; this.plan = plan; cache = CloudByteCache(plan.cacheBytes)
        cacheHits.set(0); cacheBytes.set(0); networkBytes.set(0); requests.set(0)
    }

    fun stats(): Map<String, Long> = mapOf(
        "cacheHits" to cacheHits.get(), "cacheBytes" to cacheBytes.get(),
        "networkBytes" to networkBytes.get(), "requests" to requests.get(),
        "residentBytes" to cache.sizeBytes().toLong(), "windowBytes" to plan.windowBytes.toLong(),
        "confirmedSeekBytePosition" to (seekState?.bytePosition ?: -1L),
        "seekAnchorCommitted" to if (seekState?.anchored == true) 1L else 0L,
    )

    /**
     * Once anchored is true, this epoch accepts no more repositions or claims.
     */
    private data class SeekState(val epoch: Long, val timeUs: Long, val bytePosition: Long? = null, val anchored: Boolean = false)
}
