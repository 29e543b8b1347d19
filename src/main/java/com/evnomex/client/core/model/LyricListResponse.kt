/*
 * Serializable model listing LyricReference entries for one track.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without lyrics decodes as an empty list.
 */
@Serializable
data class LyricListResponse(
    @SerialName("track_id") val trackId: Long,
    val lyrics: List<LyricReference> = emptyList()
)
