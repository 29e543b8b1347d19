/*
 * Serializable artist entry; only name is required, while id and thumb_url default to null.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SimilarArtist(
    val name: String,
    val id: Long? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
)
