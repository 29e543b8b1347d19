/*
 * Pairs a chosen playback mode with its reason codes and the part it applies to.
 */
package com.evnomex.client.core.model

data class PlaybackDecision(
    val mode: Mode,
    val reasonCodes: List<ReasonCode> = emptyList(),
    val partId: Long,
) {
    enum class Mode {
        DIRECT_PLAY,
        REMUX,
        AUDIO_TRANSCODE,
        VIDEO_TRANSCODE,
        UNSUPPORTED,
    }
}
