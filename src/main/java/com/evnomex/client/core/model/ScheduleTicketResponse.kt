/*
 * Deserializes a ticket and a stream endpoint, plus an expiry value that defaults to 3600 when
 * expires_in is absent from the JSON.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleTicketResponse(
    val ticket: String,
    @SerialName("expires_in") val expiresIn: Int = 3600,
    @SerialName("stream_endpoint") val streamEndpoint: String,
)
