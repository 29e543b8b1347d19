/*
 * Checks the timed-lyrics parser: metadata tags, the offset tag, lines with several timestamps,
 * end times, the line current at a given time, and the fallback to plain text.
 */
package com.evnomex.client.core.lyrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LrcParserTest {
    @Test
    fun timedLinesAreShiftedSortedAndEndAtTheNextLine() {
        // 00:01.5 is 1500 ms, and the offset 500 moves it to 2000. In the same way 00:03.25
        // becomes 3750 and 00:05.00 becomes 5500, and the line with two timestamps yields two
        // entries.
        val lrc = "\uFEFF[ti:Song]\r\n[offset:500]\r\n[00:05.00][00:01.5]hello\r\n[00:03.25] world\r\n"
        val parsed = LrcParser.parse(lrc, durationMs = 10_000)

        assertEquals(mapOf("ti" to "Song"), parsed.metadata)
        assertEquals(listOf("hello", "world", "hello"), parsed.lines.map { it.text })
        assertEquals(listOf(2_000L, 3_750L, 5_500L), parsed.lines.map { it.startTimeMs })
        // Each line ends where the next one starts, and the last ends at durationMs.
        assertEquals(listOf(3_750L, 5_500L, 10_000L), parsed.lines.map { it.endTimeMs })
        // A line is current from its own start time on, and before the first line the index is -1.
        assertEquals(1, parsed.currentIndex(3_750))
        assertEquals(-1, parsed.currentIndex(1_000))
    }

    @Test
    fun textWithoutTimestampsIsPlainText() {
        // With no timestamps, the metadata line is left out and the remaining lines are joined
        // with newlines.
        val parsed = LrcParser.parse("[ar:Someone]\nfirst\nsecond")
        assertFalse(parsed.isSynced)
        assertEquals("first\nsecond", parsed.plainText)
    }
}
