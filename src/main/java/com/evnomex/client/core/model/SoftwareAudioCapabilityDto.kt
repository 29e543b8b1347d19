/*
 * Holds a software audio engine's reported capabilities as a serializable record.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only engine is required; missing fields decode to null version, no codecs and two output
 * channels.
 */
@Serializable
data class SoftwareAudioCapabilityDto(
    val engine: String,
    val version: String? = null,
    val codecs: List<String> = emptyList(),
    @SerialName("max_output_channels") val maxOutputChannels: Int = 2,
)
