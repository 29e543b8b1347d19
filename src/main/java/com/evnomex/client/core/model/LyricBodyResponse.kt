/*
 * Serializable model of one lyric body for a track.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only track_id is required; the other fields take their defaults.
 */
@Serializable
data class LyricBodyResponse(
    @SerialName("track_id") val trackId: Long,
    val format: String = "",
    val source: String? = null,
    val data: String = ""
)
