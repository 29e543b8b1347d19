/*
 * A key function that ignores its item and always returns null.
 */
package com.evnomex.client.feature.tv

private val TvFilterNoItemKey: (Any?) -> Any? = { null }
