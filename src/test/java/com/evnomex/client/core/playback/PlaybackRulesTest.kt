/*
 * Checks two playback rules on the device Robolectric presents. The first is how a source's codec
 * details choose direct play or a transcode mode. The second is where the subtitle bottom padding
 * sits at its position limits.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.model.PlaybackDecision
import com.evnomex.client.core.model.PlaybackSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test
    fun aSourceWithReasonsIsTranscodedAndOneWithoutIsPlayedDirectly() {
        // The decider works from the media profile probed on this device, so its answers depend on
        // that device's capabilities.
        val decider = LocalPlaybackDecider(DeviceMediaProfile.probe(RuntimeEnvironment.getApplication()))
        // An H.264 source plays directly only with audioClientCompatible set; left at its default,
        // it needs an audio transcode.
        assertEquals(PlaybackDecision.Mode.DIRECT_PLAY, decider.decide(PlaybackSource(partId = 1, videoCodec = "h264", audioClientCompatible = true)).mode)
        assertEquals(PlaybackDecision.Mode.AUDIO_TRANSCODE, decider.decide(PlaybackSource(partId = 1, videoCodec = "h264")).mode)
        // This device has no Dolby Vision: the video needs transcoding too.
        val dolby = decider.decide(PlaybackSource(partId = 1, videoCodec = "hevc", hdrFormat = "Dolby Vision"))
        assertEquals(PlaybackDecision.Mode.VIDEO_TRANSCODE, dolby.mode)
        // More than one reason is expected, since the audio, left at its default as on the
        // previous line, already gives one.
        assertTrue(dolby.reasonCodes.size >= 2)
    }

    @Test
    fun theLowestSubtitlePositionsSitAtTheBottomEdgeNotBelowIt() {
        // The lowest position maps to zero padding, which is the bottom edge itself.
        assertEquals(0f, subtitleBottomPaddingFraction(MIN_SUBTITLE_BOTTOM_POSITION))
        // The highest position must give more padding above the edge than the default position
        // does.
        assertTrue(subtitleBottomPaddingFraction(MAX_SUBTITLE_BOTTOM_POSITION) > subtitleBottomPaddingFraction(DEFAULT_SUBTITLE_BOTTOM_POSITION))
    }
}
