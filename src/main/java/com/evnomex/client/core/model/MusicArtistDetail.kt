/*
 * Models an artist detail record decoded with kotlinx.serialization.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys other than id and title decode as null, or as an empty similar list.
 */
@Serializable
data class MusicArtistDetail(
    val id: Long,
    val title: String,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val summary: String? = null,
    val similar: List<SimilarArtist> = emptyList(),
    @SerialName("metadata_code") val metadataCode: String? = null,
)
