/*
 * Serializable item bundling a title, optional image fields and a nested MetadataAction.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title is non-null; absent keys take their defaults.
 */
@Serializable
data class MetadataItem(
    val id: String? = null,
    val title: String = "",
    val subtitle: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("image_kind") val imageKind: String? = null,
    val action: MetadataAction? = null,
)
