/*
 * Turns a startup delay, an ahead-buffer choice and the heap limit into a VideoBufferPlan, and
 * wraps plans in TranscodeAwareLoadControl.
 */
package com.evnomex.client.core.playback

object VideoBufferPolicy {
    private const val MIB = 1024L * 1024L
    private const val MAXIMUM_TIME_MS = 30 * 60_000

    /**
     * 버퍼 용량은 힙의 35%와 힙에서 224 MiB를 뺀 값 중 작은 쪽을 32~512 MiB로 묶은 값이다.
     */
    fun plan(
        startupMs: Int,
        ahead: VideoAheadBuffer,
        maxHeapBytes: Long,
    ): VideoBufferPlan {
        val heapBudget = maxHeapBytes * 35L / 100L
        val heapAfterReserve = (maxHeapBytes - 224L * MIB).coerceAtLeast(32L * MIB)
        // With a 512 MiB heap, 35% is 179.2 MiB and 512 - 224 is 288 MiB, so the target is 179.2
        // MiB.
        val safeBytes = minOf(heapBudget, heapAfterReserve, 512L * MIB)
            .coerceAtLeast(32L * MIB)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        // MAXIMUM carries no duration, so ahead becomes 30 minutes.
        return VideoBufferPlan(
            startupMs = startupMs.coerceIn(1_000, 5_000),
            aheadMs = ahead.durationMs ?: MAXIMUM_TIME_MS,
            targetBufferBytes = safeBytes,
            maximumMode = ahead == VideoAheadBuffer.MAXIMUM,
        )
    }

    fun loadControl(plan: VideoBufferPlan): TranscodeAwareLoadControl =
        TranscodeAwareLoadControl(plan)
}
