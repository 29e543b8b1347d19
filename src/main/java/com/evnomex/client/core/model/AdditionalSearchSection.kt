/*
 * Serializable keyed, titled group of additional search items; a missing items field decodes as an
 * empty list.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalSearchSection(
    val key: String,
    val title: String,
    val items: List<AdditionalSearchItem> = emptyList(),
)
