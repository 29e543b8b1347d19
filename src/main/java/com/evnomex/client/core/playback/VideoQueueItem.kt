package com.evnomex.client.core.playback

import com.evnomex.client.core.model.Marker

/**
 * Entrada da fila de reprodução.
 *
 * @property viewItemId o `libraryItemId` que a view conhece, quando o há.
 */
data class VideoQueueItem(
    val partId: Long,
    val title: String?,
    val itemId: Long,
    val viewItemId: Long?,
    /** Marcadores (intro/créditos). */
    val markers: List<Marker> = emptyList(),
    /** Miniatura da entrada. */
    val thumbUrl: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
)
