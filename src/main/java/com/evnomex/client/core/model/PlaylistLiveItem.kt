/*
 * Serializable live playlist entry that maps snake_case keys to properties; number, group_name and
 * logo_url may be missing and then default to null.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistLiveItem(
    @SerialName("item_id") val itemId: Long,
    @SerialName("channel_id") val channelId: Long,
    val name: String,
    val number: Int? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
)
