/*
 * Holds transcoding settings decoded from snake_case keys, where only mode is required.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except mode defaults to null, so input that leaves out the endpoints, height,
 * bitrate or audio index still decodes.
 */
@Serializable
data class TranscodeInfoDto(
    val mode: String,
    @SerialName("ticket_endpoint") val ticketEndpoint: String? = null,
    @SerialName("stream_endpoint") val streamEndpoint: String? = null,
    @SerialName("max_height") val maxHeight: Int? = null,
    @SerialName("target_bitrate_kbps") val targetBitrateKbps: Int? = null,
    @SerialName("audio_stream_index") val audioStreamIndex: Int? = null,
)
