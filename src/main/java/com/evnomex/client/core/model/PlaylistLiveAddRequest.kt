/*
 * Serializable body holding one channel id, written under the key channel_id.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistLiveAddRequest(
    @SerialName("channel_id") val channelId: Long,
)
