package com.evnomex.client.core.playback

import android.graphics.Color

/** User-selectable subtitle appearance. */
data class SubtitleAppearance(
    val style: SubtitleStyle = SubtitleStyle.STANDARD,
    val textSizeSp: Int = 20,
    /** ARGB for the cue text. Default: WHITE. */
    val foregroundColor: Int = Color.WHITE,
    val fontWeight: Int = 400,
    val backgroundTransparency: Int = 30,
    val bottomPosition: Int = 4,
)
