/*
 * Holds one show-level playlist entry decoded from snake_case keys, linking it to a show and,
 * optionally, a season and a view item.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input: showTitle then becomes empty and
 * available becomes true. The source and available keys have no SerialName, so they are read under
 * their property names.
 */
@Serializable
data class PlaylistShowItem(
    @SerialName("item_id") val itemId: Long,
    @SerialName("metadata_item_id") val metadataItemId: Long,
    @SerialName("library_view_id") val libraryViewId: Long,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    @SerialName("entry_type") val entryType: String,
    @SerialName("show_id") val showId: Long,
    @SerialName("show_title") val showTitle: String = "",
    @SerialName("show_thumb_url") val showThumbUrl: String? = null,
    @SerialName("season_id") val seasonId: Long? = null,
    @SerialName("season_title") val seasonTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    val source: VideoItemSource? = null,
    val available: Boolean = true
)
