/*
 * Models one track as a serializable record whose snake_case JSON keys map to camelCase properties
 * through SerialName.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with a null default may be absent, but trackId, title, partId and libraryViewId have no
 * default, so decoding fails without them.
 */
@Serializable
data class MusicResumeTrack(
    @SerialName("track_id")
    val trackId: Long,
    @SerialName("track_code")
    val trackCode: String? = null,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    @SerialName("artwork_url")
    val artworkUrl: String? = null,
    @SerialName("part_id")
    val partId: Long,
    @SerialName("library_view_id")
    val libraryViewId: Long,
    @SerialName("duration_sec")
    val durationSec: Double? = null,
    val source: MusicTrackSource? = null
)
