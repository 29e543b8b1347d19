package com.evnomex.client.core.player.native_

/** Cloud range sizing policy. */
object CloudRangePolicy {
    const val MIB = 1 shl 20
    const val PROBE_BYTES = 256 * 1024

    /**
     * Matching ignores case, surrounding spaces and a leading dot, so " .MKV" is supported.
     */
    fun supports(container: String?): Boolean =
        container?.trim()?.lowercase()?.removePrefix(".") in setOf("mkv", "matroska", "mp4")

    fun plan(
        bitrateBps: Long?,
        height: Int?,
        heapBytes: Long = 256L * MIB,
    ): CloudRangePlan {
        // Window from the bitrate when known, otherwise from the video height.
        val window = when {
            // The bitrate thresholds are in MIB units, so 4 * MIB is 4,194,304 bps.
            bitrateBps != null && bitrateBps > 0 -> when {
                bitrateBps <= 4 * MIB -> 2 * MIB
                bitrateBps > 8 * MIB -> 8 * MIB
                else -> 4 * MIB
            }

            height.orZero() >= 2160 -> 8 * MIB
            height.orZero() < 1080 -> 2 * MIB
            else -> 4 * MIB
        }
        // Cache holds at most four windows, capped by an eighth of the heap within fixed bounds.
        val cache = minOf(
            window * 4L,
            minOf(
                DEFAULT_PRODUCTION_CACHE_BYTES,
                maxOf(MIN_VIABLE_CACHE_BYTES, heapBytes / 8),
            ),
        )
        // With a 4 MiB window and a 256 MiB heap, the cache is min(16, min(32, 32)) = 16 MiB. The
        // result is at most 32 MiB, so toInt cannot overflow.
        return CloudRangePlan(window, cache.toInt())
    }

    private const val MIN_VIABLE_CACHE_BYTES = 2L * MIB
    private const val DEFAULT_PRODUCTION_CACHE_BYTES = 32L * MIB

    private fun Int?.orZero() = this ?: 0
}
