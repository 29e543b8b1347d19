/*
 * Holds a request body for adding music to a playlist, serialized as JSON with snake_case keys.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so default Json settings leave them out when unset.
 */
@Serializable
data class PlaylistMusicAddRequest(
    val kind: String,
    @SerialName("metadata_item_id") val metadataItemId: Long,
    @SerialName("library_view_id") val libraryViewId: Long,
    @SerialName("track_limit") val trackLimit: Int? = null,
    @SerialName("source_server_id") val sourceServerId: Long? = null,
    @SerialName("source_track_ids") val sourceTrackIds: List<Long>? = null,
)
