package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One video codec this device decodes, as probed by DeviceMediaProfile. Absent limits mean
 * unknown.
 */
@Serializable
data class VideoCodecCapDto(
    val codec: String,
    val profiles: List<String> = emptyList(),
    @SerialName("max_width") val maxWidth: Int? = null,
    @SerialName("max_height") val maxHeight: Int? = null,
    val hardware: Boolean = false,
)
