package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Audio info of a video: the source audio stream and the converted output.
 */
@Serializable
data class VideoAudioInfoDto(
    @SerialName("selected_language") val selectedLanguage: String? = null,
    @SerialName("source_codec") val sourceCodec: String? = null,
    @SerialName("source_channels") val sourceChannels: Int? = null,
    @SerialName("source_sample_rate_hz") val sourceSampleRateHz: Int? = null,
    @SerialName("source_bitrate_kbps") val sourceBitrateKbps: Int? = null,
    @SerialName("output_codec") val outputCodec: String? = null,
    @SerialName("output_bitrate_kbps") val outputBitrateKbps: Int? = null,
)
