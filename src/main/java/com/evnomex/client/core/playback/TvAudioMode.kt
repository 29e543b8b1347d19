package com.evnomex.client.core.playback

/**
 * TV 오디오 출력 방식. The store persists the entry name.
 * AUTO leaves the decoder choice to the player, CONVERT decodes with FFmpeg to PCM where it can,
 * PASSTHROUGH turns the extension decoders off so the bitstream reaches the receiver.
 */
enum class TvAudioMode {
    AUTO,
    CONVERT,
    PASSTHROUGH,
}
