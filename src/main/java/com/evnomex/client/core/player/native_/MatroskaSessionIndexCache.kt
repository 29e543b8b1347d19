package com.evnomex.client.core.player.native_

import android.net.Uri

import androidx.media3.decoder.ffmpeg.FfmpegMatroskaIndex

/** Caches FFmpeg Matroska indexes keyed by URI and content length. */
internal class MatroskaSessionIndexCache {
    // Holds at most MAX_SESSION_FILES indexes; the oldest insertion is evicted first.
    private val entries = LinkedHashMap<Pair<String, Long>, FfmpegMatroskaIndex.Index>()

    @Synchronized
    fun get(uri: Uri, length: Long): FfmpegMatroskaIndex.Index? = entries[uri.toString() to length]

    @Synchronized
    fun put(uri: Uri, length: Long, index: FfmpegMatroskaIndex.Index) {
        entries[uri.toString() to length] = index
        // With a limit of 2, adding a third file evicts the earliest inserted one. Overwriting an
        // existing key keeps its original position.
        while (entries.size > MAX_SESSION_FILES) entries.remove(entries.keys.first())
    }

    @Synchronized
    fun clear() = entries.clear()

    private companion object { const val MAX_SESSION_FILES = 2 }
}
