package com.evnomex.client.core.player.native_

import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

/**
 * 라우터의 활성 origin 전환에 맞춰 업스트림을 바꿔 끼우는 DataSource.
 *
 * 라우팅 대상 URL이면 활성 origin 의 URL·헤더로 업스트림을 열고,
 * 읽는 도중 라우터 세대가 바뀌면 현재 바이트 위치에서 새 origin 으로 다시 연다.
 */
@OptIn(UnstableApi::class)
class SwitchableOriginDataSource(
    private val router: OriginRouter,
    private val upstreamFactory: DataSource.Factory,
) : BaseDataSource(true) {

    class Factory(
        private val router: OriginRouter,
        private val upstreamFactory: DataSource.Factory,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            SwitchableOriginDataSource(router, upstreamFactory)
    }

    private var upstream: DataSource? = null
    private var openedSpec: DataSpec? = null
    /** 현재 열린 업스트림을 만들 때 읽은 라우터 세대 — 바뀌면 재오픈 대상이다. */
    private var openedRevision: Int = Int.MIN_VALUE
    /**
     * This is fixed for each open, so URLs that are not routed are never reopened on a revision
     * change.
     */
    private var routed = false
    private var position = 0L
    /**
     * -1 (C.LENGTH_UNSET) means unbounded. When the spec gives no length, it is replaced by the
     * upstream's resolved length.
     */
    private var bytesRemaining = -1L
    private var transferActive = false

    override fun open(dataSpec: DataSpec): Long {
        // transferInitializing comes before the upstream open and transferStarted after it, so
        // listeners see the transfer events in order.
        transferInitializing(dataSpec)
        openedSpec = dataSpec
        routed = router.handles(dataSpec.uri?.toString())
        position = dataSpec.position
        bytesRemaining = dataSpec.length
        val resolved = openUpstream(dataSpec)
        if (bytesRemaining == C.LENGTH_UNSET.toLong()) bytesRemaining = resolved
        transferStarted(dataSpec)
        transferActive = true
        return resolved
    }

    /** 라우터의 현재 활성 origin 으로 업스트림을 연다 (라우팅 URL일 때만 바꿔 끼운다). */
    private fun openUpstream(spec: DataSpec): Long {
        openedRevision = router.revision()
        // The revision is read before active. If the router switches in between, the stored
        // revision is stale and the next read reopens again.
        val remote = if (routed) router.active else null
        val target = if (remote == null) {
            spec
        } else {
            // Position and length come from the fields, so the new origin continues at the current
            // byte, for example position 4096 with 1000 bytes left.
            spec.buildUpon()
                .setUri(remote.url.toUri())
                .setPosition(position)
                .setLength(bytesRemaining)
                .setHttpRequestHeaders(remote.headers)
                .build()
        }
        val next = upstreamFactory.createDataSource()
        upstream = next
        return next.open(target)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // A bounded range that has been fully read ends here without calling upstream.
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        // 활성 origin이 바뀌면 현재 위치에서 새 URL로 이어 붙인다.
        if (routed && openedRevision != router.revision()) reopenAtCurrentPosition()

        val read = upstream?.read(buffer, offset, length) ?: C.RESULT_END_OF_INPUT
        if (read == C.RESULT_END_OF_INPUT) return read
        position += read
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    /** 현재 위치에서 새 활성 origin으로 다시 연다. */
    private fun reopenAtCurrentPosition() {
        val spec = openedSpec ?: return
        runCatching { upstream?.close() }
        upstream = null
        val reopenSpec = spec.buildUpon()
            .setPosition(position)
            .setLength(bytesRemaining)
            .build()
        // 새 origin 열기에 실패하면 원래 URL로 현재 위치부터 다시 연다.
        try {
            openUpstream(reopenSpec)
            Log.i("MaruPlayer", "origin 전환 완료 → ${router.active?.label} (pos=$position)")
        } catch (e: Exception) {
            Log.w("MaruPlayer", "origin 전환 실패 — 이전 공급원으로 되돌린다")
            // Storing the current revision stops later reads from retrying the switch until the
            // router changes again.
            openedRevision = router.revision()
            runCatching { upstream?.close() }
            upstream = upstreamFactory.createDataSource()
            upstream?.open(reopenSpec)
        }
    }

    override fun getUri(): Uri? = openedSpec?.uri ?: upstream?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream?.responseHeaders ?: emptyMap()

    override fun close() {
        // Fields are cleared before closing and transferEnded runs in finally. A throwing close
        // still ends the transfer once, and a second close does nothing.
        val closing = upstream
        val notify = transferActive
        upstream = null
        openedSpec = null
        transferActive = false
        try {
            closing?.close()
        } finally {
            if (notify) transferEnded()
        }
    }
}
