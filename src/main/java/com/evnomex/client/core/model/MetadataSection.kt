/*
 * Holds a keyed, labeled group of metadata items for serialization.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when input omits any field.
 */
@Serializable
data class MetadataSection(
    val key: String = "",
    val label: String = "",
    val presentation: String? = null,
    val items: List<MetadataItem> = emptyList(),
)
