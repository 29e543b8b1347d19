/*
 * Carries one planned movie entry, decoded from JSON whose id, metadata code and poster keys are
 * snake_case.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only itemId, metadataCode and title must appear in input JSON; every other field falls back to
 * its default.
 */
@Serializable
data class PlannedMovieItem(
    @SerialName("item_id") val itemId: Long,
    @SerialName("metadata_code") val metadataCode: String,
    val title: String,
    val year: Int? = null,
    val summary: String = "",
    @SerialName("poster_url") val posterUrl: String? = null,
    val available: Boolean = false,
    val watched: Boolean = false,
)
