/*
 * Serializable reply with an ok flag and an item count, decoded from item_count.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MusicPlaylistOrderResponse(
    val ok: Boolean,
    @SerialName("item_count") val itemCount: Int
)
