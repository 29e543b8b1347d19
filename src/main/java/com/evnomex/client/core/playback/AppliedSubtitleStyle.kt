package com.evnomex.client.core.playback

/** Subtitle appearance resolved from a [SubtitleStyle]. */
internal data class AppliedSubtitleStyle(
    val style: SubtitleStyle,
    val textSizeSp: Int,
    val foregroundColor: Int,
    val fontWeight: Int,
    val backgroundTransparency: Int,
    val bottomPosition: Int,
    val viewportScale: Float,
)
