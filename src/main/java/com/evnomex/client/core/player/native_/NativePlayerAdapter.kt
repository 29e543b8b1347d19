package com.evnomex.client.core.player.native_

import androidx.media3.common.MimeTypes
import java.util.Locale

/**
 * Ranks a subtitle track by MIME type and whether it is external; image formats rank 20.
 */
fun subtitlePreferenceRank(
    mimeType: String?,
    external: Boolean,
): Int {
    // Lowercasing makes mixed-case MIME strings match; null becomes empty and ranks 2 or 3.
    val mime = mimeType?.lowercase(Locale.ROOT).orEmpty()
    val isImage = mime in setOf(MimeTypes.APPLICATION_PGS, MimeTypes.APPLICATION_VOBSUB, "application/x-dvd-subtitle", "application/dvbsubs")
    // Image formats get 20 whether external or not, far from every text rank.
    if (isImage) return 20
    if (mime == MimeTypes.APPLICATION_SUBRIP && external) return 1 // external SubRip
    return when {
        mime == MimeTypes.APPLICATION_SUBRIP -> 0 // embedded SubRip
        !external -> 2 // other embedded
        else -> 3 // other external
    }
}
