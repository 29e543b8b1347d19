/*
 * Holds one playlist track entry as decoded with kotlinx.serialization, mapping the payload's
 * snake_case keys onto Kotlin properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only itemId, metadataItemId, libraryViewId and title have no default, so a payload with just
 * those four keys still decodes; missing optional keys become null, an empty list, or true for
 * manualAdded and available.
 */
@Serializable
data class PlaylistTrackItem(
    @SerialName("item_id") val itemId: Long,
    @SerialName("metadata_item_id") val metadataItemId: Long,
    @SerialName("library_view_id") val libraryViewId: Long,
    @SerialName("track_code") val trackCode: String? = null,
    val title: String,
    @SerialName("track_number") val trackNumber: Int? = null,
    @SerialName("album_id") val albumId: Long? = null,
    @SerialName("album_title") val albumTitle: String? = null,
    @SerialName("album_thumb_url") val albumThumbUrl: String? = null,
    @SerialName("artist_title") val artistTitle: String? = null,
    @SerialName("part_id") val partId: Long? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    val position: Int? = null,
    @SerialName("manual_added") val manualAdded: Boolean = true,
    @SerialName("auto_source_artist_names") val autoSourceArtistNames: List<String> = emptyList(),
    val source: MusicTrackSource? = null,
    val available: Boolean = true,
)
