package com.evnomex.client.core.player.native_

import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap

/**
 * Forwards every ExtractorOutput call to delegate unchanged, except seekMap, which always passes
 * nativeSeekMap instead.
 */
internal class NativeSeekMapExtractorOutput(
    private val delegate: ExtractorOutput,
    private val nativeSeekMap: SeekMap,
) : ExtractorOutput by delegate {
    // The extractor's own seek map is ignored in favour of the native one.
    override fun seekMap(seekMap: SeekMap) {
        delegate.seekMap(nativeSeekMap)
    }
}
