/*
 * Checks a playback source against the device media profile, collecting one reason per mismatch
 * and then choosing a playback mode from those reasons. The audio, Dolby HDR and HEVC checks run
 * independently, so several reasons can pile up in that order.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.model.PlaybackDecision
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.ReasonCode

class LocalPlaybackDecider(
    private val profile: DeviceMediaProfile,
) {
    fun decide(source: PlaybackSource): PlaybackDecision {
        val reasons = mutableListOf<ReasonCode>()

        if (!source.audioClientCompatible) {
            reasons += ReasonCode.UNSUPPORTED_AUDIO_CODEC
        }

        // A null hdrFormat makes this false, so sources without HDR never add a tone-mapping
        // reason.
        if (
            source.hdrFormat?.contains("dolby", ignoreCase = true) == true &&
            !profile.supportsDolbyVision
        ) {
            reasons += ReasonCode.HDR_TONEMAP_REQUIRED
        }

        if (source.videoCodec.equals("hevc", ignoreCase = true) && !profile.supportsHevc) {
            reasons += ReasonCode.UNSUPPORTED_VIDEO_PROFILE
        }

        return PlaybackDecision(
            // Any video reason needs a video transcode; an audio reason alone, an audio transcode.
            mode = when {
                // Example: audio plus HEVC reasons give VIDEO_TRANSCODE, while the audio reason by
                // itself falls through to AUTO-free AUDIO_TRANSCODE on the next branch.
                reasons.any { it != ReasonCode.UNSUPPORTED_AUDIO_CODEC } -> PlaybackDecision.Mode.VIDEO_TRANSCODE
                reasons.isNotEmpty() -> PlaybackDecision.Mode.AUDIO_TRANSCODE
                else -> PlaybackDecision.Mode.DIRECT_PLAY
            },
            reasonCodes = reasons,
            partId = source.partId ?: 0L,
        )
    }
}
