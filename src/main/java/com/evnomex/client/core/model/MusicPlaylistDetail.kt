/*
 * Holds one playlist's details as read from its serialized form under snake_case keys: its
 * identity, flags for refreshing, read-only state, reordering and manual additions, and its list
 * of tracks.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required when decoding; every other property falls back to its default when its key
 * is absent, so input holding just a name yields an editable, reorderable user_playlist with no
 * id, no tracks and creation source manual.
 */
@Serializable
data class MusicPlaylistDetail(
    val id: Long? = null,
    val name: String,
    val refreshable: Boolean = false,
    @SerialName("refresh_source_count") val refreshSourceCount: Int = 0,
    @SerialName("last_refreshed_at") val lastRefreshedAt: String? = null,
    @SerialName("playlist_type") val playlistType: String = "user_playlist",
    @SerialName("preset_key") val presetKey: String? = null,
    @SerialName("read_only") val readOnly: Boolean = false,
    @SerialName("can_reorder_tracks") val canReorderTracks: Boolean = true,
    @SerialName("content_version") val contentVersion: Long? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("creation_source") val creationSource: String = "manual",
    @SerialName("accepts_manual_additions") val acceptsManualAdditions: Boolean = true,
    val tracks: List<PlaylistTrackItem> = emptyList(),
)
