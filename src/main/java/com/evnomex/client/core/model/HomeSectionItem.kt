/*
 * One card of a home section, decoded from JSON. Every field except metadata_item_id has a
 * default, so sparse server objects still decode.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class HomeSectionItem(
    @SerialName("metadata_item_id") val metadataItemId: Long,
    val type: String = "movie",
    val title: String = "",
    val subtitle: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    @SerialName("show_id") val showId: Long? = null,
    @SerialName("show_title") val showTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @Transient val federatedId: String? = null,
) {
    /**
     * Built like [ContinueWatchingItem.sourceKey]: no federatedId, libraryViewId 7, no viewItemId
     * and metadataItemId 42 give "local:7:0:42".
     */
    val sourceKey: String
        get() = "${federatedId ?: "local"}:${libraryViewId ?: 0L}:${viewItemId ?: 0L}:$metadataItemId"
}
