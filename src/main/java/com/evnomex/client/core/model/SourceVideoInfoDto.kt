package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional description of the **source** video; every field may be absent.
 */
@Serializable
data class SourceVideoInfoDto(
    val container: String? = null,
    val codec: String? = null,
    val profile: String? = null,
    val resolution: String? = null,
    @SerialName("resolution_class") val resolutionClass: Int? = null,
    val fps: Double? = null,
    @SerialName("bitrate_kbps") val bitrateKbps: Int? = null,
    @SerialName("hdr_format") val hdrFormat: String? = null,
    @SerialName("bit_depth") val bitDepth: Int? = null,
)
