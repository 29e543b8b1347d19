/*
 * Describes one music playlist as read from or written to snake_case JSON through
 * kotlinx.serialization, with its counts, cover, refresh state, type and per-action permission
 * flags.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name has no default, so decoding needs it; any other missing key takes its default, so a
 * payload without permission keys gives an editable, deletable, reorderable playlist that accepts
 * manual additions, with id, contentVersion and timestamps left null.
 */
@Serializable
data class MusicPlaylistSummary(
    val id: Long? = null,
    val name: String,
    @SerialName("track_count") val trackCount: Int = 0,
    @SerialName("total_duration_sec") val totalDurationSec: Long = 0,
    @SerialName("cover_thumb_url") val coverThumbUrl: String? = null,
    val refreshable: Boolean = false,
    @SerialName("refresh_source_count") val refreshSourceCount: Int = 0,
    @SerialName("last_refreshed_at") val lastRefreshedAt: String? = null,
    @SerialName("playlist_type") val playlistType: String = "user_playlist",
    @SerialName("preset_key") val presetKey: String? = null,
    @SerialName("read_only") val readOnly: Boolean = false,
    @SerialName("auto_refresh") val autoRefresh: Boolean = false,
    @SerialName("can_edit_name") val canEditName: Boolean = true,
    @SerialName("can_delete") val canDelete: Boolean = true,
    @SerialName("can_reorder_tracks") val canReorderTracks: Boolean = true,
    @SerialName("can_reorder_playlist") val canReorderPlaylist: Boolean = true,
    @SerialName("content_version") val contentVersion: Long? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("creation_source") val creationSource: String = "manual",
    @SerialName("accepts_manual_additions") val acceptsManualAdditions: Boolean = true
)
