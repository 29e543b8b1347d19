package com.evnomex.client.core.lyrics

data class ParsedLyrics(
    val lines: List<LyricsLine>,
    val plainText: String,
    val metadata: Map<String, String>,
    val offsetMs: Long,
) {
    val isSynced: Boolean
        get() = lines.isNotEmpty()

    // Binary search for the last line starting at or before positionMs;
    // -1 if there is none or the position is already past that line's end.
    fun currentIndex(positionMs: Long): Int {
        if (lines.isEmpty()) {
            return -1
        }

        var low = 0
        var high = lines.lastIndex
        var answer = -1

        // Requires lines sorted by startTimeMs.
        while (low <= high) {
            // The unsigned shift avoids a negative midpoint if low + high overflows.
            val mid = (low + high) ushr 1
            if (lines[mid].startTimeMs <= positionMs) {
                answer = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }

        // Gaps give -1. With lines starting at 0 and 5000 and the first ending at 4000, position
        // 4500 returns -1.
        return if (answer >= 0 && positionMs < lines[answer].endTimeMs) {
            answer
        } else {
            -1
        }
    }
}
