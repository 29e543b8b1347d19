/*
 * Holds one lyric line's text and its start and end times in milliseconds.
 */
package com.evnomex.client.core.lyrics

data class LyricsLine(
    val id: Long,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val text: String,
    val originalIndex: Int,
)
