package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Playback capabilities reported by this client.
 */
@Serializable
data class ClientProfilePayload(
    @SerialName("video_codecs") val videoCodecs: List<VideoCodecCapDto> = emptyList(),
    @SerialName("audio_codecs") val audioCodecs: List<String> = emptyList(),
    @SerialName("software_audio") val softwareAudio: SoftwareAudioCapabilityDto? = null,
    @SerialName("max_audio_channels") val maxAudioChannels: Int? = null,
    val containers: List<String> = emptyList(),
    @SerialName("subtitle_formats") val subtitleFormats: List<String> = emptyList(),
    val hdr: HdrSupportDto = HdrSupportDto(),
    @SerialName("subtitle_lang") val subtitleLang: String? = null,
    @SerialName("audio_lang") val audioLang: String? = null,
)
