/*
 * Holds a decoded playback decision: which part and subtitle were chosen, the reasons, any
 * transcode or cloud-direct details, tokens, ticket and audio stream facts. Every field except
 * decision has a default, so a payload that omits a key still decodes, with missing objects as
 * null, lists empty and isTranscoding false. Callers can check isUnplayable instead of comparing
 * decision strings themselves.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys to camelCase properties, while decision, selected,
 * subtitle, reasons and transcode use their own names as keys. isUnplayable has no backing field,
 * so it is recomputed on each read and never serialized; for example, decision "direct_play" with
 * selected null still reads as unplayable.
 */
@Serializable
data class DecisionResponse(
    val decision: String,
    val selected: SelectedPartDto? = null,
    val subtitle: SubtitleChoiceDto? = null,
    val reasons: List<String> = emptyList(),
    @SerialName("reason_text") val reasonText: String? = null,
    val transcode: TranscodeInfoDto? = null,
    @SerialName("cloud_direct") val cloudDirect: CloudDirectAdvertDto? = null,
    @SerialName("playback_context_token") val playbackContextToken: String? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    @SerialName("playback_info") val playbackInfo: PlaybackInfoDto? = null,
    @SerialName("client_playback_hints") val clientPlaybackHints: ClientPlaybackHintsDto? = null,
    @SerialName("music_bitrate_mode") val musicBitrateMode: String? = null,
    @SerialName("client_bitrate_cap_kbps") val clientBitrateCapKbps: Int? = null,
    @SerialName("is_transcoding") val isTranscoding: Boolean = false,
    @SerialName("transcode_reason") val transcodeReason: String? = null,
    @SerialName("source_audio") val sourceAudio: AudioStreamInfoDto? = null,
    @SerialName("output_audio") val outputAudio: AudioStreamInfoDto? = null,
    @SerialName("stream_ticket") val streamTicket: String? = null,
    @SerialName("available_video_heights") val availableVideoHeights: List<Int> = emptyList(),
) {
    /**
     * Whether this is a failure of the "client can't play it" kind: selected is null, or decision
     * is "unsupported" / "no_playable_version" / "no_candidates".
     */
    val isUnplayable: Boolean
        get() = selected == null ||
            decision in setOf("unsupported", "no_playable_version", "no_candidates")
}
