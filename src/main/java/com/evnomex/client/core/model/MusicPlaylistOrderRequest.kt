/*
 * Serializable request body holding an ordered list of item ids, encoded under the key item_ids.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MusicPlaylistOrderRequest(
    @SerialName("item_ids") val itemIds: List<Long>
)
