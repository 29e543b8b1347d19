package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake-case DTO describing an output video's codec, resolution,
 * bitrate and HDR status.
 */
@Serializable
data class OutputVideoInfoDto(
    val codec: String? = null,
    val resolution: String? = null,
    @SerialName("resolution_class") val resolutionClass: Int? = null,
    @SerialName("bitrate_kbps") val bitrateKbps: Int? = null,
    @SerialName("hdr_status") val hdrStatus: String? = null,
)
