/*
 * Applies contentType to the item at the given index of items.
 */
package com.evnomex.client.feature.tv

class TvAccountContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
