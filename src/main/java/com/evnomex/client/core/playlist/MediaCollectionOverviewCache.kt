/*
 * Holds a serializable snapshot of video, music and live playlist data, each paired with revision
 * strings or sync flags, plus when it was taken.
 */
package com.evnomex.client.core.playlist

import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.model.PlaylistSyncEntry
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each as optional; a missing savedAtEpochMs
 * takes the current clock time.
 */
@Serializable
data class MediaCollectionOverviewCache(
    val video: PlaylistResponse? = null,
    val videoRevision: String? = null,
    val music: List<MusicPlaylistSummary> = emptyList(),
    val musicSynced: Boolean = false,
    val musicEntries: Map<String, PlaylistSyncEntry> = emptyMap(),
    val musicOrderRevision: String? = null,
    val live: List<PlaylistLiveItem> = emptyList(),
    val liveSynced: Boolean = false,
    val liveRevision: String? = null,
    val savedAtEpochMs: Long = System.currentTimeMillis(),
)
