package com.evnomex.client.core.player.native_

import android.net.Uri

import androidx.media3.datasource.DataSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor

// Replaces Matroska extractors with the FFmpeg-indexed variant while the FFMPEG index
// mode is active, and optionally wraps every extractor to report its seeks.
@androidx.media3.common.util.UnstableApi
class FfmpegIndexedExtractorsFactory(
    private val dataSourceFactory: DataSource.Factory,
    private val retainIndexes: Boolean = true,
    private val readEpoch: (() -> Long)? = null,
    private val onExtractorSeek: ((Long, Long) -> Long?)? = null,
    private val onExtractorReposition: ((Long, Long) -> Unit)? = null,
) : ExtractorsFactory {
    // Shared by the default extractors and the FFmpeg-indexed Matroska extractor.
    private val subtitleParserFactory = PlaybackSubtitleParserFactory()
    private val delegate = DefaultExtractorsFactory().setSubtitleParserFactory(subtitleParserFactory)
    // Cue indexes shared across created extractors until resetIndexes; used only when retainIndexes is set.
    @Volatile private var indexCache = MatroskaSessionIndexCache()
    /**
     * The mode is read at extractor creation, so a change affects only extractors created later.
     */
    @Volatile var indexMode: MatroskaIndexMode = MatroskaIndexMode.FFMPEG

    fun resetIndexes() {
        indexCache = MatroskaSessionIndexCache()
    }

    /**
     * Without a URI, the FFmpeg-indexed extractor receives Uri.EMPTY.
     */
    override fun createExtractors(): Array<Extractor> = delegate.createExtractors().replaceMatroska(Uri.EMPTY)

    override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
        delegate.createExtractors(uri, responseHeaders).replaceMatroska(uri)

    private fun Array<Extractor>.replaceMatroska(uri: Uri): Array<Extractor> = Array(size) { index ->
        val extractor = if (this[index].underlyingImplementation is MatroskaExtractor && indexMode == MatroskaIndexMode.FFMPEG) {
            FfmpegIndexedMatroskaExtractor(
                uri,
                dataSourceFactory,
                indexCache.takeIf { retainIndexes },
                readEpoch,
                subtitleParserFactory,
            )
        } else {
            this[index]
        }
        // With a seek callback set, every extractor reports its seeks through the wrapper.
        onExtractorSeek?.let { SeekConfirmedExtractor(extractor, it, onExtractorReposition) } ?: extractor
    }
}
