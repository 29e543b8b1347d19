/*
 * Serializable snapshot of a playlist detail under a key and revision, stamped with construction
 * time unless given.
 */
package com.evnomex.client.core.playlist

import com.evnomex.client.core.model.MusicPlaylistDetail
import kotlinx.serialization.Serializable

@Serializable
data class MusicCollectionDetailCache(
    val key: String,
    val revision: String,
    val detail: MusicPlaylistDetail,
    val savedAtEpochMs: Long = System.currentTimeMillis(),
)
