/*
 * Applies key to the item at the given index of items.
 */
package com.evnomex.client.feature.tv

class TvAccountKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
