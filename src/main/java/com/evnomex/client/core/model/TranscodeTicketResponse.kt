/*
 * Carries a transcode ticket reply and maps its snake_case serialized keys onto these property
 * names.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only ticket is required; when the other keys are absent, expiry defaults to 3600 seconds, mode
 * to audio, and the rest to null.
 */
@Serializable
data class TranscodeTicketResponse(
    val ticket: String,
    @SerialName("expires_in") val expiresInSec: Int = 3600,
    val mode: String = "audio",
    @SerialName("stream_endpoint") val streamEndpoint: String? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
)
