/*
 * Holds one music track decoded from snake_case JSON keys; only id and title are required, and the
 * other fields fall back to null or an empty lyrics list.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when a response omits any key except id and title.
 */
@Serializable
data class MusicTrack(
    val id: Long,
    val title: String,
    @SerialName("part_id") val partId: Long? = null,
    @SerialName("track_number") val trackNumber: Int? = null,
    @SerialName("disc_number") val discNumber: Int? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    @SerialName("album_id") val albumId: Long? = null,
    @SerialName("album_title") val albumTitle: String? = null,
    @SerialName("artist_id") val artistId: Long? = null,
    @SerialName("artist_title") val artistTitle: String? = null,
    val lyrics: List<LyricReference> = emptyList(),
    @SerialName("track_code") val trackCode: String? = null
)
