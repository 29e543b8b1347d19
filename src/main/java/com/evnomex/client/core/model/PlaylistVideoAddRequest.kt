/*
 * Holds the JSON body for adding a video entry to a playlist; each @SerialName maps a property to
 * its snake_case key.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last two fields default to null, so callers may omit them.
 */
@Serializable
data class PlaylistVideoAddRequest(
    @SerialName("entry_type")
    val entryType: String,

    @SerialName("metadata_item_id")
    val metadataItemId: Long,

    @SerialName("library_view_id")
    val libraryViewId: Long,

    @SerialName("view_item_id")
    val viewItemId: Long? = null,

    @SerialName("source_server_id")
    val sourceServerId: Long? = null,
)
