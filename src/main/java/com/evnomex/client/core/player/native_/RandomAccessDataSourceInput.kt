/*
 * Adapts a DataSource factory into a seekable byte input for the FFmpeg Matroska index by opening
 * a fresh DataSource at each requested offset. The read method advances position and latches eof,
 * while seek returns early, marks end of input without opening anything, or reopens at the new
 * offset. length starts from the caller's value and, if that is -1, is filled in by the first open
 * that resolves a length. The constructor opens at offset 0, so construction can throw
 * IOException.
 */
package com.evnomex.client.core.player.native_

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.decoder.ffmpeg.FfmpegMatroskaIndex
import java.io.Closeable
import java.io.IOException

/** 임의 오프셋 접근이 가능한 어떤 DataSource도 FFmpeg Matroska 인덱서 입력으로 쓴다. */
internal class RandomAccessDataSourceInput(
    private val factory: DataSource.Factory,
    private val uri: Uri,
    knownLength: Long,
    private val readEpoch: Long?,
) : FfmpegMatroskaIndex.Input, Closeable {
    private var source: DataSource? = null
    private var position = 0L
    private var length = knownLength
    private var eof = false

    init {
        openAt(0)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (eof) return -1
        val read = source?.read(buffer, offset, length) ?: -1
        if (read == -1) {
            eof = true
        } else {
            position += read
        }
        return read
    }

    override fun seek(absolutePosition: Long): Boolean {
        if (absolutePosition == position) return true
        // Negative offsets are rejected, and so are offsets past a known length; with an unknown
        // length, any non-negative offset is attempted.
        if (absolutePosition < 0 || (length != -1L && absolutePosition > length)) return false
        // Seeking exactly to the end closes the source instead of opening an empty range, so the
        // next read returns -1.
        if (length != -1L && absolutePosition == length) {
            closeSource()
            position = absolutePosition
            eof = true
            return true
        }
        openAt(absolutePosition)
        return true
    }

    override fun close() = closeSource()

    private fun openAt(absolutePosition: Long) {
        closeSource()
        val opened = factory.createDataSource()
        try {
            val dataSpec = DataSpec.Builder()
                .setUri(uri)
                .setPosition(absolutePosition)
                .setCustomData(readEpoch?.let(::MediaReadEpoch))
                .build()
            val resolvedLength = opened.open(dataSpec)
            source = opened
            position = absolutePosition
            eof = false
            // Resolved length counts from the open offset: opening at 1000 with 4000 bytes
            // remaining gives length 5000.
            if (length == -1L && resolvedLength != -1L) {
                length = absolutePosition + resolvedLength
            }
        } catch (error: IOException) {
            // A failing close is swallowed so the original open error is what propagates.
            runCatching { opened.close() }
            throw error
        }
    }

    private fun closeSource() {
        source?.close()
        source = null
    }
}
