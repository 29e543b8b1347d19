/*
 * Holds bytes of named resources in memory as fixed-size blocks keyed by resource and block index,
 * under a byte budget. put splits a write across blocks, keeps one contiguous valid range per
 * block and evicts least recently used blocks when over budget. Eviction spares the first four
 * blocks, the last four of a resource whose length is known, and up to two seek windows registered
 * through protectSeek. read serves only bytes inside a block's valid range and returns 0 on a
 * miss. Every method synchronizes on the instance.
 */
package com.evnomex.client.core.player.native_

import java.io.IOException

internal class CloudByteCache(private val budgetBytes: Int) {
    companion object {
        /**
         * 64 shl 10 is 65,536 bytes per block.
         */
        const val BLOCK_BYTES = 64 shl 10
    }

    /**
     * Block index is position / BLOCK_BYTES, so byte 200,000 falls in block 3 at offset 3,392.
     */
    private data class Key(val resource: String, val block: Long)

    /**
     * from and until bound the block's single valid range, half-open; until == 0 marks a block
     * with nothing written.
     */
    private class Block {
        val bytes = ByteArray(BLOCK_BYTES)
        var from = 0
        var until = 0
    }

    /**
     * Access order: each lookup or write moves a key to the end, so iteration starts at the least
     * recently used block.
     */
    private val blocks = LinkedHashMap<Key, Block>(16, 0.75f, true)
    private val resources = HashMap<String, String>()
    private val lengths = mutableMapOf<String, Long>()
    private data class SeekPrefix(val resource: String, val start: Long, val end: Long)
    private val seekPrefixes = ArrayDeque<SeekPrefix>()
    /**
     * Only a strictly newer epoch registers a window; starting at -1 lets epoch 0 through.
     */
    private var protectedEpoch = -1L

    @Synchronized
    fun canonicalResource(resource: String): String = resources.getOrPut(resource) { resource }

    @Synchronized
    fun protectSeek(resource: String, position: Long, epoch: Long, windowBytes: Int) {
        if (epoch <= protectedEpoch) return
        protectedEpoch = epoch
        // Keep at most the two newest seek windows, each bounded by a share of the cache budget.
        val windowSpan = (minOf(windowBytes.toLong() * 2L, budgetBytes.toLong() * 7L / 16L) / BLOCK_BYTES) * BLOCK_BYTES
        val start = (position / BLOCK_BYTES) * BLOCK_BYTES
        // A window on the same resource that already holds position is replaced rather than kept
        // alongside the new one.
        seekPrefixes.removeAll { it.resource == resource && position >= it.start && position < it.end }
        seekPrefixes.addLast(SeekPrefix(resource, start, start + windowSpan))
        while (seekPrefixes.size > 2) seekPrefixes.removeFirst()
    }

    @Synchronized fun length(resource: String) = lengths[resource]

    @Synchronized
    @Throws(IOException::class)
    fun setLength(resource: String, length: Long) {
        // Negative lengths are ignored and leave any recorded length as it is.
        if (length < 0) return
        val old = lengths[resource]
        // A resource's byte length must stay stable; otherwise cached blocks from both versions
        // could coexist and corrupt ranged playback.
        if (old != null && old != length) throw IOException("Media resource length changed during playback")
        lengths[resource] = length
    }

    /**
     * Counts whole blocks, even partly filled ones.
     */
    @Synchronized fun sizeBytes() = blocks.size * BLOCK_BYTES

    @Synchronized
    fun read(resource: String, position: Long, output: ByteArray, offset: Int, count: Int): Int {
        val block = blocks[Key(resource, position / BLOCK_BYTES)] ?: return 0
        val start = (position % BLOCK_BYTES).toInt()
        // A position before from misses even when later bytes of the block are cached.
        if (start < block.from || start >= block.until) return 0
        // A read never crosses a block: start 65,000 with count 4,096 in a full block returns 536.
        val read = minOf(count, block.until - start)
        block.bytes.copyInto(output, offset, start, start + read)
        return read
    }

    @Synchronized
    fun put(resource: String, position: Long, input: ByteArray, count: Int) {
        var used = 0
        while (used < count) {
            val absolute = position + used
            val key = Key(resource, absolute / BLOCK_BYTES)
            val start = (absolute % BLOCK_BYTES).toInt()
            // 2,000 bytes written at 65,000 put 536 into block 0, then 1,464 at the start of block
            // 1.
            val length = minOf(count - used, BLOCK_BYTES - start)
            val block = blocks.getOrPut(key) { Block() }
            // A chunk that neither overlaps nor touches the valid range replaces it, dropping the
            // old bytes, since a block tracks one range.
            if (block.until == 0 || start > block.until || start + length < block.from) {
                block.from = start
                block.until = start + length
            } else {
                block.from = minOf(block.from, start)
                block.until = maxOf(block.until, start + length)
            }
            input.copyInto(block.bytes, start, used, used + length)
            used += length
            // Evict the least recently used block outside the head, the tail and the protected seek windows.
            while (blocks.size * BLOCK_BYTES > budgetBytes) {
                val victim = blocks.keys.firstOrNull { candidate ->
                    val candidateOffset = candidate.block * BLOCK_BYTES
                    val nearResourceEnd = lengths[candidate.resource]?.let { candidateOffset >= it - BLOCK_BYTES * 4L } ?: false
                    val nearActiveSeek = seekPrefixes.any { prefix ->
                        prefix.resource == candidate.resource &&
                            candidateOffset < prefix.end &&
                            candidateOffset + BLOCK_BYTES > prefix.start
                    }
                    candidateOffset >= BLOCK_BYTES * 4L && !nearResourceEnd && !nearActiveSeek
                } ?: blocks.keys.first()
                blocks.remove(victim)
            }
        }
    }
}
