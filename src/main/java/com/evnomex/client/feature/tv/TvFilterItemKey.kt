/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.evnomex.client.feature.tv

private fun tvFilterItemKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}
