package com.evnomex.client.core.player.native_

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/**
 * Orders codecs descending by `softwareOnly`, so software-only codecs come first.
 */
internal class SoftwareOnlyDescendingComparator : Comparator<MediaCodecInfo> {
    /**
     * Boolean compareTo puts false first; swapping a and b puts true first.
     */
    override fun compare(
        a: MediaCodecInfo,
        b: MediaCodecInfo,
    ): Int = b.softwareOnly.compareTo(a.softwareOnly)
}
