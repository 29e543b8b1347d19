package com.evnomex.client.core.player.native_

/**
 * Orders pairs ascending by their second value.
 */
internal class TrackInfoOrderComparator : Comparator<Pair<*, Int>> {
    /**
     * The first component is ignored; equal seconds compare as 0.
     */
    override fun compare(
        a: Pair<*, Int>,
        b: Pair<*, Int>,
    ): Int = a.second.compareTo(b.second)
}
