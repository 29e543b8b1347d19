package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Saved position of one item, as returned by POST playback/progress and listed by GET
 * playback/progress. Only metadataItemId is required, so `ProgressDto(id, partId)` is an empty
 * entry.
 */
@Serializable
data class ProgressDto(
    @SerialName("metadata_item_id") val metadataItemId: Long,
    @SerialName("part_id") val partId: Long? = null,
    @SerialName("position_ms") val positionMs: Long = 0L,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val percent: Double = 0.0,
    val completed: Boolean = false,
    val watched: Boolean = false,
)
