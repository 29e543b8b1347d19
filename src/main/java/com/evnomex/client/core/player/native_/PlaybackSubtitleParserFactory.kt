/*
 * Wraps Media3's default subtitle parser factory but reports PGS subtitles as unsupported; every
 * other format check, create() and cue-replacement behaviour defer to the delegate.
 */
package com.evnomex.client.core.player.native_

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

internal class PlaybackSubtitleParserFactory(
    private val delegate: SubtitleParser.Factory = DefaultSubtitleParserFactory(),
) : SubtitleParser.Factory {
    override fun supportsFormat(format: Format): Boolean =
        format.sampleMimeType != MimeTypes.APPLICATION_PGS && delegate.supportsFormat(format)

    override fun create(format: Format): SubtitleParser = delegate.create(format)

    override fun getCueReplacementBehavior(format: Format): Int =
        delegate.getCueReplacementBehavior(format)
}
