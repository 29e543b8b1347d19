/*
 * Serializable credit record mapping snake_case JSON keys to fields, with derived media type,
 * primary role label and routing library view id.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocalCredit(
    @SerialName("metadata_item_id")
    val metadataItemId: Long,
    @SerialName("library_view_id")
    val libraryViewId: Long? = null,
    @SerialName("library_id")
    private val legacyLibraryId: Long? = null,
    @SerialName("title")
    val title: String? = null,
    @SerialName("metadata_type")
    val metadataType: Int = 1,
    @SerialName("year")
    val year: Int? = null,
    @SerialName("role_labels")
    val roleLabels: List<String> = emptyList(),
) {
    /**
     * Only metadataType 2 gives "show"; any other value, including the default 1, gives "movie".
     */
    val mediaType: String
        get() = if (metadataType == 2) "show" else "movie"

    /**
     * Null when the list is empty or its first label is blank; later labels are never checked.
     */
    val roleLabel: String?
        get() = roleLabels.firstOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Prefers library_view_id and falls back to the private library_id value, so both absent
     * yields null.
     */
    val routingLibraryViewId: Long?
        get() = libraryViewId ?: legacyLibraryId
}
