/*
 * Defers picking a Matroska parser until the first read, when the stream length is known. That
 * read either reuses a session-cached keyframe index or builds one through a separate
 * random-access source on the same URI. With an index, it creates a Media3 extractor whose output
 * is wrapped with a seek map built from that index. Without one, it creates a plain Media3
 * extractor that parses Cues itself. Seeks that arrive before the first read are stored and
 * replayed on the delegate once it exists, and init must precede read.
 */
package com.evnomex.client.core.player.native_

import android.net.Uri
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.decoder.ffmpeg.FfmpegMatroskaIndex
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser

import java.io.InterruptedIOException

/**
 * Builds a keyframe [FfmpegMatroskaIndex] with FFmpeg once and hands it to a Media3 [MatroskaExtractor] as its
 * seek map, falling back to Media3's Cues parser when the index cannot be built.
 */
@OptIn(UnstableApi::class)
internal class FfmpegIndexedMatroskaExtractor(
    private val uri: Uri,
    private val dataSourceFactory: DataSource.Factory,
    private val indexCache: MatroskaSessionIndexCache?,
    private val readEpoch: (() -> Long)?,
    private val subtitleParserFactory: SubtitleParser.Factory,
) : Extractor {
    private var output: ExtractorOutput? = null
    private var extractor: MatroskaExtractor? = null
    /**
     * Meaningful only while hasPendingSeek is true; seek writes it before the delegate exists.
     */
    private var pendingSeekPosition = 0L
    private var pendingSeekTimeUs = 0L
    private var hasPendingSeek = false

    /**
     * A throwaway extractor does the sniffing, so sniffing keeps no state and never triggers
     * indexing.
     */
    override fun sniff(input: ExtractorInput): Boolean = MatroskaExtractor(subtitleParserFactory).sniff(input)

    override fun init(output: ExtractorOutput) { this.output = output }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // The delegate is created on the first read because indexing needs input.length; the
        // stored seek is applied before the delegate's first read so it is not lost.
        val current = extractor ?: createExtractor(input).also {
            extractor = it
            if (hasPendingSeek) { it.seek(pendingSeekPosition, pendingSeekTimeUs); hasPendingSeek = false }
        }
        return current.read(input, seekPosition)
    }

    private fun createExtractor(input: ExtractorInput): MatroskaExtractor {
        val started = SystemClock.elapsedRealtime()
        // The cache key includes the length, so the same URI with a different length misses and is
        // indexed again.
        val cachedSessionIndex = indexCache?.get(uri, input.length)
        // Uri.EMPTY gives nothing to reopen separately, so native indexing is skipped and the
        // Media3 parser is used.
        val cachedIndex = cachedSessionIndex ?: if (uri != Uri.EMPTY) {
            runCatching {
                // The index is read through its own source tagged with the current read epoch,
                // when one is supplied; use closes it whether build succeeds or throws.
                RandomAccessDataSourceInput(
                    dataSourceFactory,
                    uri,
                    input.length,
                    readEpoch?.invoke()
                ).use { source ->
                    FfmpegMatroskaIndex.build(source, input.length)
                }
            }.onFailure { error ->
                // An interruption anywhere in the cause chain is a cancelled read, not an indexing failure:
                // rethrow it instead of falling back to the Media3 parser.
                if (generateSequence(error) { it.cause }.any { it is InterruptedIOException }) throw error
                // Any other failure is logged, and getOrNull yields null, which selects the Media3
                // fallback below.
                Log.w(TAG, "Native Matroska index failed; using Media3 Cues parser", error)
            }.getOrNull()
        } else null
        // Only a freshly built index is stored; a cache hit is not put again, so its eviction
        // order stays unchanged.
        cachedIndex?.takeIf { cachedSessionIndex == null }?.let { indexCache?.put(uri, input.length, it) }
        // A read before init fails here with IllegalStateException, as does a read after release.
        val delegateOutput = checkNotNull(output) { "Extractor.init must be called before read" }
        val delegate: MatroskaExtractor
        if (cachedIndex != null) {
            val seekMap = FfmpegCueSeekMap(cachedIndex)
            // Seeking to Cues is disabled because seek positions come from the native index
            // instead.
            delegate = MatroskaExtractor(subtitleParserFactory, MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES).also {
                it.init(NativeSeekMapExtractorOutput(delegateOutput, seekMap))
            }
            Log.d(
                TAG,
                "Native Matroska index ready entries=${cachedIndex.timesUs.size} cached=${cachedSessionIndex != null} elapsedMs=${SystemClock.elapsedRealtime() - started}"
            )
        } else {
            delegate = MatroskaExtractor(subtitleParserFactory).also { it.init(delegateOutput) }
        }
        return delegate
    }

    override fun seek(position: Long, timeUs: Long) {
        val current = extractor
        // With no delegate yet, only the latest seek is kept; a second early seek overwrites the
        // first.
        if (current == null) {
            pendingSeekPosition = position
            pendingSeekTimeUs = timeUs
            hasPendingSeek = true
        } else {
            current.seek(position, timeUs)
        }
    }

    override fun release() { extractor?.release(); extractor = null; output = null }

    private companion object { const val TAG = "FfmpegMkvIndex" }
}
