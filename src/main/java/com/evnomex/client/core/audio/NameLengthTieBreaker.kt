/*
 * Wraps another playlist-pair comparator and, only when that comparator reports a tie, puts the
 * playlist with the longer name first.
 */
package com.evnomex.client.core.audio

import com.evnomex.client.core.model.MusicPlaylistSummary

class NameLengthTieBreaker<B>(
    private val previous: Comparator<Pair<MusicPlaylistSummary, B>>,
) : Comparator<Pair<MusicPlaylistSummary, B>> {
    override fun compare(
        a: Pair<MusicPlaylistSummary, B>,
        b: Pair<MusicPlaylistSummary, B>,
    ): Int {
        val base = previous.compare(a, b)
        // The arguments are swapped, so a name of length 9 sorts before one of length 4.
        return if (base != 0) base
        else compareValues(b.first.name.length, a.first.name.length)
    }
}
