/*
 * PCM output layouts, each pairing a channel count with a display title.
 */
package com.evnomex.client.core.playback

enum class TvPcmChannels(
    val channels: Int,
    val title: String,
) {
    STEREO(channels = 2, title = "2.0 (대사 우선)"),
    SURROUND_5_1(channels = 6, title = "5.1 PCM"),
    SURROUND_7_1(channels = 8, title = "7.1 PCM"),
}
