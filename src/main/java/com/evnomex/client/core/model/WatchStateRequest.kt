/*
 * Serializable body that sets one part's watched flag, with optional view ids that default to null
 * under snake_case keys.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchStateRequest(
    @SerialName("part_id") val partId: Long,
    val watched: Boolean,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
)
