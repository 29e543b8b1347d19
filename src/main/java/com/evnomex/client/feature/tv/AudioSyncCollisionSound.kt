/*
 * Builds a short decaying two-tone ping once, when the object is constructed, and loads it into a
 * static mono 16-bit AudioTrack. Each playImpact call rewinds that buffer and plays it from the
 * start. If the track cannot be built it stays null, and playback silently does nothing. release
 * stops and frees the track.
 */
package com.evnomex.client.feature.tv

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.exp
import kotlin.math.sin

internal class AudioSyncCollisionSound {
    /**
     * The same rate is used to compute the sample times and to configure the track, so pitch and
     * duration stay as written.
     */
    private val sampleRate = 48_000

    // Two fast-decaying partials make a short metallic ping.
    private val samples = ShortArray(sampleRate / 12) { index ->
        val seconds = index.toDouble() / sampleRate
        // With partial weights 1 and 0.55 the sum peaks near 1.55. Scaled by 0.38, that is about
        // 0.59 of full scale, so the clamp rarely bites.
        val bell = sin(2.0 * Math.PI * 1320.0 * seconds) +
            sin(2.0 * Math.PI * 2410.0 * seconds) * 0.55
        // The buffer holds 4000 samples, about 83 ms. By the last sample exp(-0.083*42) is about
        // 0.03, so the ping has faded to roughly 3% amplitude.
        val envelope = exp(-seconds * 42.0)
        (bell * envelope * Short.MAX_VALUE * 0.38).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
    /**
     * Any failure while building or writing the track yields null rather than an exception.
     */
    private val track = runCatching {
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(samples.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
            .also { it.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING) }
    }.getOrNull()

    fun playImpact() {
        val output = track ?: return
        runCatching {
            // Stopping first lets a ping that is still sounding restart from the beginning instead
            // of being ignored.
            if (output.playState != AudioTrack.PLAYSTATE_STOPPED) output.stop()
            // In static mode, rewinding to frame 0 replays the same preloaded buffer without
            // writing it again.
            output.playbackHeadPosition = 0
            output.play()
        }
    }

    fun release() {
        track?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
    }
}
