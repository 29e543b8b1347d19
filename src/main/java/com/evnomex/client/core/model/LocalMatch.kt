/*
 * Holds one local match decoded from snake_case JSON with defaults for missing keys, and exposes
 * routing IDs that fall back to the private legacy local_id and library_id values.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocalMatch(
    @SerialName("media_type")
    val mediaType: String = "movie",
    @SerialName("representative_metadata_item_id")
    val representativeMetadataItemId: Long? = null,
    @SerialName("local_id")
    private val legacyLocalId: Long? = null,
    @SerialName("library_view_id")
    val libraryViewId: Long? = null,
    @SerialName("library_id")
    private val legacyLibraryId: Long? = null,
    val title: String? = null,
    @SerialName("poster_url")
    val posterUrl: String? = null,
) {
    /**
     * Null only when both IDs are absent; for example, JSON holding only "local_id": 5 routes to
     * 5.
     */
    val routingMetadataItemId: Long?
        get() = representativeMetadataItemId ?: legacyLocalId

    /**
     * A present library_view_id always wins over the legacy library_id.
     */
    val routingLibraryViewId: Long?
        get() = libraryViewId ?: legacyLibraryId
}
