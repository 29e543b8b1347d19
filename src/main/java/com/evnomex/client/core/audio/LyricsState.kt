/*
 * Represents the lyrics state as exactly one of four cases: none, loading, ready with parsed
 * lyrics, or error.
 */
package com.evnomex.client.core.audio

import com.evnomex.client.core.lyrics.ParsedLyrics

sealed interface LyricsState {
    data object None : LyricsState
    data object Loading : LyricsState
    data class Ready(val lyrics: ParsedLyrics, val format: String) : LyricsState
    /**
     * Error holds only a retryable flag, with no message or cause.
     */
    data class Error(val retryable: Boolean) : LyricsState
}
