/*
 * Serializable reply to a playback report; absent fields default to true and zero.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key similar_failures maps to similarFailures.
 */
@Serializable
data class PlaybackReportResponse(
    val ok: Boolean = true,
    @SerialName("similar_failures")
    val similarFailures: Int = 0
)
