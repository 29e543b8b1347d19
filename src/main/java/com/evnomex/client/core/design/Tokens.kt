/*
 * Defines the app's design tokens (colour sets, spacing and radius scales, and motion settings)
 * and exposes each through a static composition local with a default value. Composables read the
 * current tokens from these locals, and a provider higher in the tree can replace any set, such as
 * swapping in WhiteColors.
 */
package com.evnomex.client.core.design

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One colour set; [MaruTheme] maps it onto the Material scheme. */
data class ColorTokens(
    val bg: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val accentFocus: Color,
    val error: Color,
    val divider: Color,
)

data class SpacingTokens(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 24.dp,
)

data class RadiusTokens(
    val sm: Dp = 4.dp,
    val md: Dp = 8.dp,
    val lg: Dp = 12.dp,
)

/** With [reduceMotion] animations run in zero time. */
data class MotionTokens(
    val reduceMotion: Boolean = false,
) {
    /**
     * Computed on each read, so MotionTokens(reduceMotion = true) gives 0 ms and the default
     * instance gives 200 ms.
     */
    val durationMs: Int get() = if (reduceMotion) 0 else 200
}

val BlackColors = ColorTokens(
    bg = Color(0xFF0B0C0E),
    surface = Color(0xFF15171A),
    surfaceElevated = Color(0xFF1F2226),
    textPrimary = Color(0xFFF2F3F5),
    textSecondary = Color(0xFF9AA0A6),
    accent = Color(0xFF7C8CF8),
    accentFocus = Color(0xFF7C8CF8),
    error = Color(0xFFF2777A),
    divider = Color(0xFF23262B),
)

val WhiteColors = ColorTokens(
    bg = Color(0xFFF7F8FA),
    surface = Color(0xFFFFFFFF),
    surfaceElevated = Color(0xFFEDEFF2),
    textPrimary = Color(0xFF15171A),
    textSecondary = Color(0xFF5A5F66),
    accent = Color(0xFF4453C4),
    accentFocus = Color(0xFF4453C4),
    error = Color(0xFFC43D40),
    divider = Color(0xFFDDE0E4),
)

/**
 * Readers get BlackColors when no provider above them supplies a set. Because the local is static,
 * providing a new value recomposes the whole subtree under the provider, not only the composables
 * that read it.
 */
val LocalColorTokens = staticCompositionLocalOf { BlackColors }

/**
 * Default instance used when no provider overrides spacing.
 */
val LocalSpacing = staticCompositionLocalOf {
    SpacingTokens()
}

val LocalRadius = staticCompositionLocalOf {
    RadiusTokens()
}

/**
 * Defaults to reduceMotion = false, so durations are 200 ms unless a provider supplies other
 * settings.
 */
val LocalMotion = staticCompositionLocalOf {
    MotionTokens()
}
