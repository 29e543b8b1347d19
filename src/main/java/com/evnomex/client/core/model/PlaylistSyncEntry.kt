/*
 * Describes one playlist sync record that kotlinx.serialization maps to and from snake_case JSON
 * keys.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only kind, key and revision must be present when decoding; missing optional fields become null,
 * and a missing item_count becomes zero.
 */
@Serializable
data class PlaylistSyncEntry(
    val kind: String,
    val key: String,
    val id: Long? = null,
    @SerialName("preset_key") val presetKey: String? = null,
    val name: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val revision: String,
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("content_version") val contentVersion: Long? = null
)
