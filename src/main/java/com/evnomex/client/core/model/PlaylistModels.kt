package com.evnomex.client.core.model

/** Turns a playlist row into a playback queue item, or null if it has no partId. */
fun PlaylistTrackItem.toQueueItem(artworkUrl: String?): AudioQueueItem? {
    val partId = partId ?: return null
    val src = source
    // Source values take precedence over the row's own, and a missing duration stays null; 215
    // seconds becomes 215000 ms.
    return AudioQueueItem(
        trackId = src?.trackId ?: metadataItemId,
        partId = partId,
        title = title,
        artist = artistTitle ?: "",
        album = albumTitle ?: "",
        artworkUrl = artworkUrl,
        federatedId = src?.routingId(),
        libraryId = src?.libraryViewId ?: libraryViewId,
        durationMs = durationSec?.times(1000)?.toLong(),
        trackCode = trackCode,
        serverId = src?.serverId,
    )
}
