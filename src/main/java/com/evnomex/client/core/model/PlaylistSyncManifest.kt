/*
 * Holds optional video and live sync entries, a list of music entries and a music order revision
 * string.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take the default values given below.
 */
@Serializable
data class PlaylistSyncManifest(
    val video: PlaylistSyncEntry? = null,
    val music: List<PlaylistSyncEntry> = emptyList(),
    @SerialName("music_order_revision") val musicOrderRevision: String = "default",
    val live: PlaylistSyncEntry? = null
)
