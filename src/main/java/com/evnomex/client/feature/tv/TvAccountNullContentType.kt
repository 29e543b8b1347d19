package com.evnomex.client.feature.tv

// Default item key for the lazy list: no explicit key.
object TvAccountNullKey : (Any?) -> Nothing? {
    /**
     * A Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
