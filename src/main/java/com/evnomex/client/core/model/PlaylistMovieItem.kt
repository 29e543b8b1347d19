/*
 * Holds one movie entry of a playlist as a serializable record whose snake_case JSON keys map onto
 * camelCase properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only itemId, metadataItemId, libraryViewId and title are required, and a missing
 * available key reads as true.
 */
@Serializable
data class PlaylistMovieItem(
    @SerialName("item_id") val itemId: Long,
    @SerialName("metadata_item_id") val metadataItemId: Long,
    @SerialName("library_view_id") val libraryViewId: Long,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    val title: String,
    val year: Int? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val source: VideoItemSource? = null,
    val available: Boolean = true
)
