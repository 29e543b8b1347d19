/*
 * Serializable shuffle snapshot holding an index order, a position defaulting to -1, queue keys
 * and an optional content version.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MusicShuffleState(
    val order: List<Int> = emptyList(),
    val position: Int = -1,
    @SerialName("queue_keys") val queueKeys: List<String> = emptyList(),
    @SerialName("content_version") val contentVersion: Long? = null,
)
