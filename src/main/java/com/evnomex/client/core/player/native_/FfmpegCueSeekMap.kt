package com.evnomex.client.core.player.native_

import androidx.media3.decoder.ffmpeg.FfmpegMatroskaIndex
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint

/** Adapts an FFmpeg Matroska cue index to Media3's SeekMap. */
internal class FfmpegCueSeekMap(private val index: FfmpegMatroskaIndex.Index) : SeekMap {
    /**
     * An index with no cues is reported as not seekable.
     */
    override fun isSeekable(): Boolean = index.timesUs.isNotEmpty()
    override fun getDurationUs(): Long = index.durationUs

    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
        val times = index.timesUs
        val match = times.binarySearch(timeUs)
        if (match >= 0) return SeekMap.SeekPoints(pointAt(match))

        // Between cues: offer the preceding cue and, when there is one, the following cue.
        val insertion = -match - 1
        // With cues at 0, 2_000_000 and 4_000_000 µs, a request for 3_000_000 gives insertion 2
        // and offers the 2 s and 4 s cues. Before the first cue this clamps to cue 0, and past the
        // last cue only the last is offered.
        val first = pointAt((insertion - 1).coerceAtLeast(0))
        return if (insertion in times.indices && times[(insertion - 1).coerceAtLeast(0)] != timeUs) {
            SeekMap.SeekPoints(first, pointAt(insertion))
        } else {
            SeekMap.SeekPoints(first)
        }
    }

    private fun pointAt(indexPosition: Int): SeekPoint =
        SeekPoint(index.timesUs[indexPosition], index.positions[indexPosition])
}
