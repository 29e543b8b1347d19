package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Music artist. */
@Serializable
data class MusicArtist(
    val id: Long,
    val title: String,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("metadata_code") val metadataCode: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    @SerialName("added_at") val addedAt: String? = null,
)
