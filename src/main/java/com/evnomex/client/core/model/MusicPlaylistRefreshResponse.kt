/*
 * Carries the result of a playlist refresh, decoded by kotlinx.serialization from snake_case JSON
 * keys into camelCase properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only ok is required: missing counts decode as 0 and a missing last_refreshed_at as null, so a
 * payload holding just {"ok": false} still decodes.
 */
@Serializable
data class MusicPlaylistRefreshResponse(
    val ok: Boolean,
    @SerialName("source_count") val sourceCount: Int = 0,
    @SerialName("candidate_count") val candidateCount: Int = 0,
    @SerialName("matched_count") val matchedCount: Int = 0,
    @SerialName("kept_count") val keptCount: Int = 0,
    @SerialName("added_count") val addedCount: Int = 0,
    @SerialName("removed_count") val removedCount: Int = 0,
    @SerialName("unavailable_count") val unavailableCount: Int = 0,
    @SerialName("manual_preserved_count") val manualPreservedCount: Int = 0,
    @SerialName("last_refreshed_at") val lastRefreshedAt: String? = null,
)
