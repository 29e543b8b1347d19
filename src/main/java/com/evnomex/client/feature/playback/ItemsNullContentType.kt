package com.evnomex.client.feature.playback

/** Default `null` content type for LazyListScope items. */
internal object ItemsNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
