package com.evnomex.client.feature.tv

// Default content type for the choice items: none.
class TvPeekChoiceNullContentType<T> : (T) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null value.
     */
    override fun invoke(item: T): Nothing? = null
}
