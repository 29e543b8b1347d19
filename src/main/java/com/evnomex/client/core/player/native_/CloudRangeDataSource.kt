/*
 * Serves media byte ranges to a Media3 player from a shared session cache, opening an upstream
 * network window only when the cache misses. open either hands the whole request to a plain
 * upstream source (passthrough) or sets up a cached read over the range position to limit. read
 * fills a 64 KiB scratch buffer from the cache or the current network window, then deliver copies
 * from scratch into the caller's buffer and advances position. Before each open and read, the
 * stored read epoch is checked against the session, so a newer read or a thread interrupt aborts
 * this one with InterruptedIOException.
 */
package com.evnomex.client.core.player.native_

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException

internal class CloudRangeDataSource(
    private val factory: DataSource.Factory,
    private val session: CloudRangeSession,
) : BaseDataSource(/* isNetwork = */ true) {
    private var spec: DataSpec? = null
    private var source: DataSource? = null
    /**
     * When true, every call goes straight to the upstream source, and the cache, window and
     * scratch fields are unused.
     */
    private var passthrough = false
    private var readEpoch = 0L
    private var cache = session.cache
    private var plan = session.plan
    private var resource = ""
    private var position = 0L
    private var limit = Long.MAX_VALUE
    private var networkPosition = 0L
    private var networkEnd = 0L
    private var headers = emptyMap<String, List<String>>()
    /**
     * Holds the latest chunk from cache or network; scratchStart and scratchEnd are absolute
     * offsets of its valid bytes, with -1 meaning empty.
     */
    private val scratch = ByteArray(1 shl 16)
    private var scratchStart = -1L
    private var scratchEnd = -1L
    private var transferActive = false
    private var pendingTransferred = 0
    /**
     * Offset of a fresh seek whose window is protected in the cache once the first byte is
     * delivered; null when there is nothing to protect.
     */
    private var seekAnchor: Long? = null

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        // Windows opened by this class carry a MediaReadEpoch, so such a request keeps that epoch
        // instead of taking the session's current one.
        readEpoch = (dataSpec.customData as? MediaReadEpoch)?.value ?: session.readEpoch.get()
        scratchStart = -1L
        scratchEnd = -1L
        pendingTransferred = 0
        seekAnchor = null
        cache = session.cache
        plan = session.plan
        // Only GET requests for URIs the session handles, while the session is enabled, go through
        // the cache.
        passthrough = !session.enabled || !session.handlesUri(dataSpec.uri.toString()) || dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET
        if (passthrough) return factory.createDataSource().also { source = it }.open(dataSpec)
        transferInitializing(dataSpec)
        // Headers are sorted so the same URI and headers always map to one cache key, whatever
        // their order.
        resource = cache.canonicalResource("${dataSpec.uri}|${dataSpec.httpRequestHeaders.toSortedMap()}")
        position = dataSpec.position
        // For example, position 1000 and length 500 give limit 1500; an unset length leaves the
        // range unbounded.
        limit = if (dataSpec.length >= 0) position + dataSpec.length else Long.MAX_VALUE
        checkCurrentRead()
        if (dataSpec.customData !is MediaReadEpoch && readEpoch == session.seekEpoch) seekAnchor = position
        cache.length(resource)?.let { limit = minOf(limit, it) }
        // A one-byte probe; a result of 0 means the byte at position is not cached, so the network
        // window opens now rather than on first read.
        if (position < limit && cache.read(resource, position, scratch, 0, 1) == 0) openWindow()
        transferStarted(dataSpec)
        transferActive = true
        // The remaining length, for example limit 1500 minus position 1000 gives 500, or
        // LENGTH_UNSET when unbounded.
        return if (limit == Long.MAX_VALUE) C.LENGTH_UNSET.toLong() else (limit - position).coerceAtLeast(0L)
    }

    private fun openWindow() {
        checkCurrentRead()
        closeWindow()
        val original = checkNotNull(spec)
        if (position >= limit) return
        // For example, original range 1000+500 resumed at position 1200 with limit 1500 requests
        // 300 bytes.
        val requestLength = if (original.length >= 0) {
            minOf(original.position + original.length - position, limit - position)
        } else C.LENGTH_UNSET.toLong()
        val next = factory.createDataSource()
        source = next
        session.requests.incrementAndGet()
        try {
            val opened = next.open(
                original.buildUpon()
                    .setPosition(position)
                    .setLength(requestLength)
                    .setCustomData(MediaReadEpoch(readEpoch))
                    .build(),
            )
            checkCurrentRead()
            headers = next.responseHeaders
            val contentRange = headers.entries
                .firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }
                ?.value
                ?.firstOrNull()
            val range = contentRange?.let { CONTENT_RANGE.matchEntire(it.trim()) }
            if (range != null) {
                val start = range.groupValues[1].toLong()
                val end = range.groupValues[2].toLong()
                // The server must start exactly at the requested offset, or the bytes would be
                // cached under the wrong position.
                if (start != position || end < start) throw IOException("Media range response position mismatch")
                // A "*" total fails toLongOrNull, so the length stays unknown.
                range.groupValues[3].toLongOrNull()?.let {
                    cache.setLength(resource, it)
                    limit = minOf(limit, it)
                }
                // networkEnd is exclusive: "bytes 0-65535/100000" gives 65536.
                networkEnd = minOf(end + 1, limit)
            } else {
                // No usable Content-Range: a full response from offset 0 gives
                // the total length through Content-Length.
                val fullLength = headers.entries
                    .firstOrNull { it.key.equals("Content-Length", ignoreCase = true) }
                    ?.value
                    ?.firstOrNull()
                    ?.toLongOrNull()
                // The total is trusted only for a read from offset 0 with no Content-Range header
                // at all.
                if (position == 0L && contentRange == null && fullLength != null) {
                    cache.setLength(resource, fullLength)
                    limit = minOf(limit, fullLength)
                }
                // A negative opened length means unknown, so the window runs to limit.
                networkEnd = if (opened >= 0) minOf(position + opened, limit) else limit
            }
            networkPosition = position
        } catch (error: Exception) {
            // Closes the half-opened source before rethrowing, so a failed window leaves no
            // upstream open.
            closeWindow()
            throw error
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (passthrough) return source?.read(buffer, offset, length) ?: C.RESULT_END_OF_INPUT
        checkCurrentRead()
        if (length == 0) return 0
        if (position >= limit) return C.RESULT_END_OF_INPUT
        val wanted = minOf(length.toLong(), limit - position).toInt()
        // A position still inside the last chunk is served from scratch without touching the cache
        // or network.
        if (position in scratchStart until scratchEnd) return deliver(buffer, offset, wanted)

        val cached = cache.read(resource, position, scratch, 0, minOf(scratch.size.toLong(), limit - position).toInt())
        if (cached > 0) {
            session.cacheHits.incrementAndGet()
            session.cacheBytes.addAndGet(cached.toLong())
            scratchStart = position
            scratchEnd = position + cached.toLong()
            return deliver(buffer, offset, wanted)
        }
        // Reopens when there is no source, when cache hits moved position away from the network
        // offset, or when the window is used up.
        if (source == null || networkPosition != position || networkPosition >= networkEnd) openWindow()
        val request = minOf(scratch.size.toLong(), networkEnd - networkPosition).toInt()
        val read = source?.read(scratch, 0, request) ?: C.RESULT_END_OF_INPUT
        checkCurrentRead()
        if (read == C.RESULT_END_OF_INPUT) {
            // A bounded read must not end early; an unbounded one learns its length here.
            if (position < limit && limit != Long.MAX_VALUE) throw EOFException("Media range ended before its declared length")
            // Records the discovered end, so later opens of this resource clamp their limit to it.
            limit = position
            cache.setLength(resource, position)
            return C.RESULT_END_OF_INPUT
        }
        if (read == 0) return 0
        session.networkBytes.addAndGet(read.toLong())
        // Every network chunk is stored at its absolute offset, so a later read of the same range
        // hits the cache.
        cache.put(resource, networkPosition, scratch, read)
        scratchStart = networkPosition
        scratchEnd = networkPosition + read.toLong()
        networkPosition += read.toLong()
        return deliver(buffer, offset, wanted)
    }

    private fun deliver(buffer: ByteArray, offset: Int, wanted: Int): Int {
        // Never copies past the valid bytes in scratch, so one call may return fewer bytes than
        // wanted.
        val count = minOf(wanted.toLong(), scratchEnd - position).toInt()
        if (count > 0) {
            seekAnchor?.let { anchor ->
                if (session.claimSeekAnchor(readEpoch, anchor)) {
                    cache.protectSeek(resource, anchor, readEpoch, plan.windowBytes)
                    seekAnchor = null
                }
            }
        }
        scratch.copyInto(buffer, offset, (position - scratchStart).toInt(), (position - scratchStart).toInt() + count)
        position += count.toLong()
        pendingTransferred += count
        // Transfer events are batched in 64 KiB steps; close reports any remainder.
        if (pendingTransferred >= (1 shl 16)) {
            bytesTransferred(pendingTransferred)
            pendingTransferred = 0
        }
        return count
    }

    private fun closeWindow() {
        source?.close()
        source = null
    }

    private fun checkCurrentRead() {
        // A newer session epoch means another read has superseded this one.
        if (readEpoch != session.readEpoch.get() || Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("Media read superseded")
        }
    }

    override fun close() {
        try {
            closeWindow()
        } finally {
            spec = null
            // transferEnded fires only after transferStarted; passthrough opens never set
            // transferActive.
            if (transferActive) {
                if (pendingTransferred > 0) bytesTransferred(pendingTransferred)
                pendingTransferred = 0
                transferActive = false
                transferEnded()
            }
        }
    }

    override fun getUri(): Uri? = spec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        (if (passthrough) source?.responseHeaders else headers).orEmpty()

    class Factory(
        private val upstream: DataSource.Factory,
        private val session: CloudRangeSession,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = CloudRangeDataSource(upstream, session)
    }

    private companion object {
        /**
         * Groups capture the start, the inclusive end, and the total length or "*".
         */
        val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""", RegexOption.IGNORE_CASE)
    }
}
