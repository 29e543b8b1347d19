/*
 * Wraps an Extractor and forwards every call, but after each seek stores the epoch returned by
 * onSeek. Whenever the delegate's read returns RESULT_SEEK while an epoch is held, it reports that
 * epoch together with the file position the delegate asked for. The delegate is seeked before
 * onSeek runs.
 */
package com.evnomex.client.core.player.native_

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import java.io.IOException

/** seek 직후 demuxer가 실제 파일 위치를 확정하면 그 위치를 seek 세대와 함께 알린다. */
internal class SeekConfirmedExtractor(
    private val delegate: Extractor,
    private val onSeek: (position: Long, timeUs: Long) -> Long?,
    private val onReposition: ((epoch: Long, filePosition: Long) -> Unit)?,
) : Extractor {
    private var epoch: Long? = null

    override fun seek(position: Long, timeUs: Long) {
        delegate.seek(position, timeUs)
        // A null return clears the epoch, so later RESULT_SEEK results go unreported until the
        // next seek.
        epoch = onSeek(position, timeUs)
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        val result = delegate.read(input, seekPosition)
        val currentEpoch = epoch
        if (result == Extractor.RESULT_SEEK && currentEpoch != null) {
            onReposition?.invoke(currentEpoch, seekPosition.position)
        }
        return result
    }

    override fun init(output: ExtractorOutput) = delegate.init(output)
    override fun release() = delegate.release()
    override fun sniff(input: ExtractorInput): Boolean = delegate.sniff(input)
}
