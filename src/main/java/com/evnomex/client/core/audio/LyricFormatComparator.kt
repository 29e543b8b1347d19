/*
 * Orders lyric references so lrc comes first, then txt, then any other format, matching
 * case-insensitively.
 */
package com.evnomex.client.core.audio

import com.evnomex.client.core.model.LyricReference

internal class LyricFormatComparator : java.util.Comparator<LyricReference> {
    override fun compare(a: LyricReference, b: LyricReference): Int {
        // All other formats share rank 2 and compare as equal.
        fun rank(r: LyricReference): Int = when (r.format.lowercase()) {
            "lrc" -> 0
            "txt" -> 1
            else -> 2
        }
        return compareValues(rank(a), rank(b))
    }
}
