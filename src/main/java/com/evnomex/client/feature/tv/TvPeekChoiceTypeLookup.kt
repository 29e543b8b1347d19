/*
 * Turns a lazy-list index into the content type of the matching item.
 */
package com.evnomex.client.feature.tv

class TvPeekChoiceTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
