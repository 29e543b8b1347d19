package com.evnomex.client.core.playback

import android.graphics.Color

/** User-selectable subtitle appearance. */
data class SubtitleAppearance(
    val style: SubtitleStyle = SubtitleStyle.STANDARD,
    val textSizeSp: Int = DEFAULT_SUBTITLE_TEXT_SIZE_SP,
    /** ARGB for the cue text. Default: WHITE. */
    val foregroundColor: Int = Color.WHITE,
    val fontWeight: Int = DEFAULT_SUBTITLE_FONT_WEIGHT,
    val backgroundTransparency: Int = DEFAULT_SUBTITLE_BACKGROUND_TRANSPARENCY,
    val bottomPosition: Int = DEFAULT_SUBTITLE_BOTTOM_POSITION,
)
