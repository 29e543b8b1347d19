package com.evnomex.client.core.playback

import com.evnomex.client.core.model.Marker

/**
 * Entry of the playback queue.
 *
 * @property viewItemId the `libraryItemId` the view knows, when there is one.
 */
data class VideoQueueItem(
    val partId: Long,
    val title: String?,
    val itemId: Long,
    val viewItemId: Long?,
    /** Markers (intro/credits). */
    val markers: List<Marker> = emptyList(),
    /** Thumbnail of the entry. */
    val thumbUrl: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
)
