/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.evnomex.client.feature.tv

private fun tvFilterItemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
    contentType(items[index])
}
