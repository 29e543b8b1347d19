package com.evnomex.client.core.design

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val BlackColors = ColorTokens(
    canvas = Color(0xFF0B0C0E),
    surface = Color(0xFF15171A),
    surfaceElevated = Color(0xFF1F2226),
    surfaceMuted = Color(0xFFF2F3F5),
    border = Color(0xFF9AA0A6),
    textStrong = Color(0xFF7C8CF8),
    textBody = Color(0xFF7C8CF8),
    textSubtle = Color(0xFFF2777A),
    iconStrong = Color(0xFF23262B),
)

val WhiteColors = ColorTokens(
    canvas = Color(0xFFF7F8FA),
    surface = Color(0xFFFFFFFF),
    surfaceElevated = Color(0xFFEDEFF2),
    surfaceMuted = Color(0xFF15171A),
    border = Color(0xFF5A5F66),
    textStrong = Color(0xFF4453C4),
    textBody = Color(0xFF4453C4),
    textSubtle = Color(0xFFC43D40),
    iconStrong = Color(0xFFDDE0E4),
)

/**
 * Composables read the black palette when no provider supplies colors; a static local recomposes
 * the whole provided subtree when its value changes.
 */
val LocalColorTokens = staticCompositionLocalOf { BlackColors }

/**
 * Defaults come from the token constructors, so an unprovided read still gets usable values.
 */
val LocalSpacing = staticCompositionLocalOf {
    SpacingTokens()
}

val LocalRadius = staticCompositionLocalOf {
    RadiusTokens()
}

val LocalMotion = staticCompositionLocalOf {
    MotionTokens()
}
