/*
 * Labels a music quality by its kbps bitrate, or with the top-quality text when the bitrate is
 * null.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.playback.MusicQuality

internal class MusicQualityLabel : (MusicQuality) -> String {
    override fun invoke(quality: MusicQuality): String = musicQualityLabel(quality)
}

internal fun musicQualityLabel(quality: MusicQuality): String =
    quality.bitrateKbps?.let { "${it}kbps" } ?: "최고 음질"
