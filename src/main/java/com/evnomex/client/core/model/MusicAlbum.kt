/*
 * Holds one music album read through kotlinx.serialization, with snake_case keys mapped onto the
 * Kotlin properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required; every other field falls back to null when its key is absent.
 */
@Serializable
data class MusicAlbum(
    val id: Long,
    val title: String,
    val year: Int? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("artist_id") val artistId: Long? = null,
    @SerialName("artist_title") val artistTitle: String? = null,
    @SerialName("metadata_code") val metadataCode: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    @SerialName("added_at") val addedAt: String? = null
)
