package com.evnomex.client.feature.tv

// Default content type for the lazy list: no explicit content type.
object TvAccountNullContentType : (Any?) -> Nothing? {
    /**
     * A Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
