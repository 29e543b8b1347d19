/*
 * Holds one search result decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties and deriving a routing view id from the library ids.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title must appear when decoding, and every other key falls back to its default. So a
 * hit with neither library_view_id nor library_id gets metadataType 1 and a routingLibraryViewId
 * of 0, because libraryId defaults to 0L.
 */
@Serializable
data class SearchHit(
    val id: Long,
    val title: String,
    val year: Int? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("metadata_type") val metadataType: Int = 1,
    @SerialName("library_id") val libraryId: Long = 0L,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    @SerialName("metadata_code") val metadataCode: String? = null,
    @SerialName("library_name") val libraryName: String = "",
    @SerialName("library_type") val libraryType: String = "",
    @SerialName("artist_id") val artistId: Long? = null,
    @SerialName("album_id") val albumId: Long? = null,
    val artist: String? = null,
    val album: String? = null,
    @SerialName("part_id") val partId: Long? = null,
    @SerialName("federated_id") val federatedId: String? = null,
) {
    /** The library view id, falling back to the library id when absent. */
    val routingLibraryViewId: Long get() = libraryViewId ?: libraryId
}
