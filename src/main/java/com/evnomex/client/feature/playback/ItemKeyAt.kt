package com.evnomex.client.feature.playback

/** LazyListScope key function that binds a key selector to a fixed items list. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be within items. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
