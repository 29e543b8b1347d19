/*
 * Parses LRC lyrics text into timed lines, leftover plain text, header tags and the offset. Each
 * line is handled as timestamped, a [tag:value] header, or plain. A line with several timestamps
 * yields one entry per stamp, all sharing its text. Entries are shifted by the offset and sorted,
 * and each one ends where the next later start begins.
 */
package com.evnomex.client.core.lyrics

object LrcParser {
    /**
     * Minutes have up to three digits and seconds exactly two, with an optional fraction after a
     * dot or colon, as in [01:02.5].
     */
    private val timestampRegex = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    private val metadataRegex = Regex("""^\[([A-Za-z]+):(.*)]$""")

    fun parse(raw: String, durationMs: Long? = null): ParsedLyrics {
        // Strips a leading byte order mark and unifies line endings, so CRLF and lone-CR files
        // split the same way.
        val normalized = raw.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        var offsetMs = 0L
        val tags = linkedMapOf<String, String>()
        val pending = mutableListOf<Pending>()
        val plainLines = mutableListOf<String>()

        normalized.lineSequence().forEachIndexed { originalIndex, rawLine ->
            val line = rawLine.trimEnd()
            val matches = timestampRegex.findAll(line).toList()
            if (matches.isNotEmpty()) {
                // Removing every stamp leaves the shared text, so [00:10][00:20]Hi gives two
                // entries with the text Hi.
                val text = line.replace(timestampRegex, "").trim()
                matches.forEach { match ->
                    parseTimestamp(match)?.let { pending.add(Pending(it, text, originalIndex)) }
                }
            } else {
                val match = metadataRegex.matchEntire(line.trim())
                if (match != null) {
                    val tag = match.groupValues[1].lowercase()
                    val value = match.groupValues[2].trim()
                    // An unparsable offset keeps the earlier value. The last valid offset line
                    // applies to all entries, wherever it appears.
                    if (tag == "offset") {
                        offsetMs = value.toLongOrNull() ?: offsetMs
                    } else {
                        tags[tag] = value
                    }
                } else {
                    plainLines += line
                }
            }
        }

        // Times that go negative after the offset are clamped to zero; equal times keep file order
        // through originalIndex.
        val sorted = pending
            .map { it.copy(startMs = (it.startMs + offsetMs).coerceAtLeast(0L)) }
            .sortedWith(compareBy<Pending> { it.startMs }.thenBy { it.originalIndex })
        val syncedLines = sorted
            .mapIndexed { index, current ->
                val nextStart = sorted
                    .asSequence()
                    .drop(index + 1)
                    .map { it.startMs }
                    .firstOrNull { it > current.startMs }
                // The id XORs the start time, shifted left 12 bits, with the source line index and
                // the sorted position.
                LyricsLine(
                    id = (current.startMs shl 12) xor current.originalIndex.toLong() xor index.toLong(),
                    startTimeMs = current.startMs,
                    endTimeMs = nextStart ?: durationMs?.coerceAtLeast(current.startMs) ?: Long.MAX_VALUE / 4,
                    text = current.text,
                    originalIndex = current.originalIndex,
                )
            }

        // With no synced lines, the whole text minus header lines is returned, including lines
        // whose stamps failed to parse. Otherwise only the untimed, non-header lines are kept.
        val plainText = if (syncedLines.isEmpty()) {
            normalized.lineSequence().filterNot { metadataRegex.matches(it.trim()) }.joinToString("\n")
        } else {
            plainLines.joinToString("\n")
        }
        return ParsedLyrics(syncedLines, plainText, tags, offsetMs)
    }

    private fun parseTimestamp(match: MatchResult): Long? {
        val minutes = match.groupValues[1].toLongOrNull() ?: return null
        val seconds = match.groupValues[2].toLongOrNull() ?: return null
        // Rejects seconds of 60 or more, so [01:75] yields no entry.
        if (seconds >= 60) return null
        val fraction = match.groupValues[3]
        // Fraction digits are scaled by their count: .5 and .50 are 500 ms and .123 is 123 ms, so
        // [01:02.5] gives 62500.
        val millis = when (fraction.length) {
            0 -> 0L
            1 -> fraction.toLongOrNull()?.times(100)
            2 -> fraction.toLongOrNull()?.times(10)
            else -> fraction.take(3).toLongOrNull()
        } ?: return null
        return minutes * 60_000L + seconds * 1_000L + millis
    }

    private data class Pending(
        val startMs: Long,
        val text: String,
        val originalIndex: Int,
    )
}
