/*
 * Orders pairs by their second component's natural order, ignoring the first.
 */
package com.evnomex.client.core.audio

class BySecondComparator<A, B : Comparable<B>> : Comparator<Pair<A, B>> {
    override fun compare(a: Pair<A, B>, b: Pair<A, B>): Int = compareValues(a.second, b.second)
}
