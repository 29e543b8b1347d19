/*
 * Holds one episode entry of a playlist as a kotlinx.serialization data class, mapping snake_case
 * JSON keys onto Kotlin properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs itemId, metadataItemId and libraryViewId, since they have no defaults; any other
 * missing field takes its default, so an entry without an availability flag counts as available.
 */
@Serializable
data class PlaylistEpisodeItem(
    @SerialName("item_id") val itemId: Long,
    @SerialName("metadata_item_id") val metadataItemId: Long,
    @SerialName("library_view_id") val libraryViewId: Long,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    val title: String = "",
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("show_id") val showId: Long? = null,
    @SerialName("show_title") val showTitle: String? = null,
    @SerialName("season_id") val seasonId: Long? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("part_id") val partId: Long? = null,
    val source: VideoItemSource? = null,
    val available: Boolean = true,
)
