/*
 * Turns a lazy-list index into the key of the matching item.
 */
package com.evnomex.client.feature.tv

class TvPeekChoiceKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
