package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

/**
 * A single item in the audio queue.
 */
@Serializable
data class AudioQueueItem(
    val trackId: Long,
    val partId: Long,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl: String?,
    val federatedId: String?,

    val libraryId: Long,

    val durationMs: Long? = null,
    val trackCode: String? = null,

    val serverId: Long? = null,

    val pinPart: Boolean = false,
) {
    // Pairs the track with the server it belongs to.
    val sourceKey: Pair<Long?, Long>
        get() = serverId to trackId
}
