/*
 * Streams media bytes over HTTP with OkHttp for a Media3 player, one request per open(). open()
 * builds a GET from the spec's URI and headers plus identity encoding and a Range header, runs it
 * synchronously, registers the call with an optional cancellation registry, and checks status,
 * Content-Range and encoding before wrapping the body in a buffered stream. read() pulls from that
 * stream, counts down bytesRemaining and reports bytes to transfer listeners in 64 KiB batches.
 * close() cancels the call, releases the response, flushes any unreported bytes and ends the
 * transfer. Calls run open, then reads, then close; close resets the fields so the instance can be
 * opened again.
 */
package com.evnomex.client.core.player.native_

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The true passed to BaseDataSource marks this as a network source for transfer listeners;
 * readBufferBytes receives the URI string and its answer is clamped in open().
 */
class OkHttpMediaDataSource(
    private val client: OkHttpClient,
    private val cancellation: MediaReadCancellation? = null,
    private val readBufferBytes: (String) -> Int = { MEDIA_READ_AHEAD_BYTES },
    private val diagnostics: NativePlaybackDiagnostics? = null,
) : BaseDataSource(true) {

    private var openedSpec: DataSpec? = null
    private var response: Response? = null
    @Volatile
    private var call: Call? = null
    private var stream: InputStream? = null
    // C.LENGTH_UNSET means the length is unknown; read() then neither clamps nor decrements it and
    // relies on the stream's own end of input.
    private var bytesRemaining: Long = C.LENGTH_UNSET.toLong()
    private var openedAtMs: Long = 0L
    private var firstByteLogged: Boolean = false
    private var openedPosition: Long = 0L
    private var transferredBytes: Long = 0L
    private var readCalls: Long = 0L
    // Set only after transferStarted(), so a close() after a failed open() skips transferEnded()
    // and the pending-byte flush.
    private var isTransferStarted = false
    // Bytes read but not yet passed to bytesTransferred(); flushed once it reaches
    // TRANSFER_NOTIFICATION_BYTES or in close().
    private var pendingTransferNotificationBytes = 0

    @Throws(HttpDataSource.HttpDataSourceException::class)
    override fun open(dataSpec: DataSpec): Long {
        openedAtMs = SystemClock.elapsedRealtime()
        firstByteLogged = false
        openedPosition = dataSpec.position
        transferredBytes = 0L
        readCalls = 0L
        pendingTransferNotificationBytes = 0
        transferInitializing(dataSpec)
        openedSpec = dataSpec
        val requestBuilder = Request.Builder()
            .url(dataSpec.uri.toString())
        dataSpec.httpRequestHeaders.forEach { (name, value) ->
            requestBuilder.header(name, value)
        }
        // Identity encoding keeps Range offsets equal to offsets in the raw file; any other
        // Content-Encoding in the reply is rejected further down.
        requestBuilder.header("Accept-Encoding", "identity")
        rangeHeader(dataSpec)?.let { requestBuilder.header("Range", it) }

        val currentCall = client.newCall(requestBuilder.build())
        call = currentCall
        // Registered before execute() so the registry can cancel the blocking request; the
        // customData epoch, when present, goes along with it.
        cancellation?.add(
            currentCall,
            dataSpec.uri.toString(),
            dataSpec.customData as? MediaReadEpoch,
        )
        val currentResponse = try {
            currentCall.execute()
        } catch (exception: IOException) {
            cancellation?.remove(currentCall)
            call = null
            // A cancelled call is reported as an InterruptedIOException so a superseded read can
            // be told apart from a network failure.
            val cause = if (currentCall.isCanceled()) {
                InterruptedIOException("Media read superseded").apply { initCause(exception) }
            } else {
                exception
            }
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                cause,
                dataSpec,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN,
            )
        }
        response = currentResponse

        if (!currentResponse.isSuccessful) {
            // Only for 403 is up to 16 KiB of the body peeked into the exception; any failure
            // while peeking yields an empty array.
            val errorBodyBytes = if (currentResponse.code == HttpURLConnection.HTTP_FORBIDDEN) {
                runCatching { currentResponse.peekBody(16 * 1024L).bytes() }
                    .getOrDefault(ByteArray(0))
            } else {
                ByteArray(0)
            }
            currentResponse.closeQuietly()
            throw HttpDataSource.InvalidResponseCodeException(
                currentResponse.code,
                currentResponse.message,
                null,
                currentResponse.headers.toMultimap(),
                dataSpec,
                errorBodyBytes,
            )
        }

        // A nonzero start must come back as 206; a 200 would deliver the file from byte 0 and
        // every offset after it would be wrong.
        if (dataSpec.position > 0 && currentResponse.code != HttpURLConnection.HTTP_PARTIAL) {
            currentResponse.closeQuietly()
            throw HttpDataSource.InvalidResponseCodeException(
                currentResponse.code,
                currentResponse.message,
                null,
                currentResponse.headers.toMultimap(),
                dataSpec,
                ByteArray(0),
            )
        }

        val contentEncoding = currentResponse.header("Content-Encoding")
        val contentRange = currentResponse.header("Content-Range")
        val contentRangeMatch = contentRange?.let {
            Regex("bytes (\\d+)-(\\d+)/(\\d+|\\*)", RegexOption.IGNORE_CASE).matchEntire(it.trim())
        }
        if (contentEncoding.isNullOrBlank() || contentEncoding.equals("identity", ignoreCase = true)) {
            if (currentResponse.code == HttpURLConnection.HTTP_PARTIAL) {
                // With position 1000, "bytes 1000-1999/5000" passes; "bytes 0-999/5000" fails on
                // start, "bytes 1000-1999/1500" fails because the total is not above end, and a
                // missing or unparsable header leaves start null and fails. A total of "*" gives
                // null and skips the total check.
                val start = contentRangeMatch?.groupValues?.get(1)?.toLongOrNull()
                val end = contentRangeMatch?.groupValues?.get(2)?.toLongOrNull()
                val total = contentRangeMatch?.groupValues?.get(3)?.toLongOrNull()
                if (
                    start != dataSpec.position ||
                    end == null ||
                    end < dataSpec.position ||
                    total?.let { it <= end } == true
                ) {
                    currentCall.cancel()
                    currentResponse.closeQuietly()
                    throw HttpDataSource.HttpDataSourceException(
                        "Invalid media byte range response",
                        dataSpec,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                        HttpDataSource.HttpDataSourceException.TYPE_OPEN,
                    )
                }
            }
        } else {
            // Compressed bodies are refused outright, with the same message as a bad range.
            currentCall.cancel()
            currentResponse.closeQuietly()
            throw HttpDataSource.HttpDataSourceException(
                "Invalid media byte range response",
                dataSpec,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN,
            )
        }

        val body = currentResponse.body ?: run {
            currentResponse.closeQuietly()
            throw HttpDataSource.HttpDataSourceException(
                dataSpec,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN,
            )
        }

        // Example: a callback returning 64 KiB is raised to 256 KiB, and 32 MiB is cut to 8 MiB.
        val bufferBytes = readBufferBytes(dataSpec.uri.toString())
            .coerceIn(MEDIA_READ_AHEAD_BYTES, 8 * 1024 * 1024)
        stream = BufferedInputStream(body.byteStream(), bufferBytes)
        // A requested length wins over Content-Length; for a 206 reply Content-Length is the
        // length of the returned range.
        bytesRemaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            body.contentLength() >= 0L -> body.contentLength()
            else -> C.LENGTH_UNSET.toLong()
        }

        transferStarted(dataSpec)
        isTransferStarted = true
        Log.d(
            "MaruMediaIO",
            "open position=${dataSpec.position} length=${dataSpec.length} " +
                "code=${currentResponse.code} headersMs=${SystemClock.elapsedRealtime() - openedAtMs}",
        )
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        // Example: length 8192 with 100 bytes remaining reads at most 100, so the source never
        // returns bytes past the requested range.
        val maxReadLength = if (bytesRemaining == C.LENGTH_UNSET.toLong()) {
            length
        } else {
            minOf(length.toLong(), bytesRemaining).toInt()
        }
        // Zero stands in for the start time when no diagnostics are attached.
        val startedAtNs = diagnostics?.beginRead() ?: 0L
        var bytesRead = C.RESULT_END_OF_INPUT
        var failed = false
        try {
            // A null stream (read after close) is treated as end of input rather than an error.
            bytesRead = stream?.read(buffer, offset, maxReadLength) ?: C.RESULT_END_OF_INPUT
        } catch (exception: IOException) {
            failed = true
            val cause = if (call?.isCanceled() == true) {
                InterruptedIOException("Media read superseded").apply { initCause(exception) }
            } else {
                exception
            }
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                cause,
                openedSpec ?: DataSpec(Uri.EMPTY),
                HttpDataSource.HttpDataSourceException.TYPE_READ,
            )
        } finally {
            // Runs on failure too, when bytesRead is still C.RESULT_END_OF_INPUT and failed is
            // true.
            diagnostics?.endRead(startedAtNs, bytesRead, failed)
        }
        readCalls += 1L
        if (bytesRead == C.RESULT_END_OF_INPUT) return C.RESULT_END_OF_INPUT

        if (!firstByteLogged) {
            firstByteLogged = true
            Log.d(
                "MaruMediaIO",
                "firstByte position=${openedSpec?.position ?: 0L} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - openedAtMs}",
            )
        }
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
            bytesRemaining -= bytesRead.toLong()
        }
        transferredBytes += bytesRead.toLong()
        pendingTransferNotificationBytes += bytesRead
        // Example: with 16 KiB reads, listeners hear one 64 KiB report on every fourth read
        // instead of one per read.
        if (pendingTransferNotificationBytes >= TRANSFER_NOTIFICATION_BYTES) {
            bytesTransferred(pendingTransferNotificationBytes)
            pendingTransferNotificationBytes = 0
        }
        return bytesRead
    }

    override fun getUri(): Uri? = openedSpec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        response?.headers?.toMultimap().orEmpty()

    override fun close() {
        // Values are captured before the fields are reset so the close log still shows this open's
        // figures.
        val elapsedMs = SystemClock.elapsedRealtime() - openedAtMs
        val position = openedPosition
        val bytes = transferredBytes
        val reads = readCalls
        val currentCall = call
        // Removed from the registry before cancel() so the registry no longer holds a call that is
        // being torn down.
        cancellation?.remove(currentCall)
        val currentResponse = response
        call = null
        response = null
        stream = null
        openedSpec = null
        bytesRemaining = C.LENGTH_UNSET.toLong()

        try {
            currentCall?.cancel()
            currentResponse?.closeQuietly()
        } finally {
            if (isTransferStarted) {
                Log.d(
                    "MaruMediaIO",
                    "close position=$position bytes=$bytes elapsedMs=$elapsedMs reads=$reads",
                )
            }
            if (isTransferStarted) {
                // Bytes below the 64 KiB batch threshold are reported here so listeners see the
                // full total before transferEnded().
                if (pendingTransferNotificationBytes > 0) {
                    bytesTransferred(pendingTransferNotificationBytes)
                    pendingTransferNotificationBytes = 0
                }
                isTransferStarted = false
                transferEnded()
            }
        }
    }

    private fun rangeHeader(dataSpec: DataSpec): String? {
        // Returns null for a whole-file request; position 100 with length 50 gives
        // "bytes=100-149", and position 100 with unset length gives the open-ended "bytes=100-".
        if (dataSpec.position == 0L && dataSpec.length == C.LENGTH_UNSET.toLong()) {
            return null
        }
        val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            ""
        } else {
            (dataSpec.position + dataSpec.length - 1L).toString()
        }
        return "bytes=${dataSpec.position}-$end"
    }

    // Each createDataSource() builds a fresh source that shares this factory's client,
    // cancellation registry, diagnostics and buffer-size callback.
    class Factory(
        private val client: OkHttpClient = MediaHttp.client,
        private val cancellation: MediaReadCancellation? = null,
        private val diagnostics: NativePlaybackDiagnostics? = null,
        private val readBufferBytes: (String) -> Int = { MEDIA_READ_AHEAD_BYTES },
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            OkHttpMediaDataSource(client, cancellation, readBufferBytes, diagnostics)
    }

    private companion object {
        const val MEDIA_READ_AHEAD_BYTES = 256 * 1024
        const val TRANSFER_NOTIFICATION_BYTES = 64 * 1024
    }
}
