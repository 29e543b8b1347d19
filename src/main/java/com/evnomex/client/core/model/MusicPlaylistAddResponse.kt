/*
 * Decodes a response holding an ok flag and six counts, each mapped from a snake_case JSON key
 * through SerialName.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent count keys decode as 0, except requested_count, which decodes as null.
 */
@Serializable
data class MusicPlaylistAddResponse(
    val ok: Boolean,
    @SerialName("requested_count") val requestedCount: Int? = null,
    @SerialName("candidate_count") val candidateCount: Int = 0,
    @SerialName("matched_count") val matchedCount: Int = 0,
    @SerialName("added_count") val addedCount: Int = 0,
    @SerialName("duplicate_count") val duplicateCount: Int = 0,
    @SerialName("unavailable_count") val unavailableCount: Int = 0,
)
