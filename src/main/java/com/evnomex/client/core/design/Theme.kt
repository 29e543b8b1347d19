/*
 * Wraps composable content in a theme. The mode picks one set of color tokens. Those tokens build
 * a Material 3 color scheme and are also published through composition locals, together with
 * spacing, radius and motion tokens.
 */
package com.evnomex.client.core.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun MaruTheme(
    themeMode: ThemeMode = ThemeMode.BLACK,
    reduceMotion: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Only BLACK is dark; WHITE, the only other mode, takes the light tokens and the light scheme.
    val isDark = themeMode == ThemeMode.BLACK
    val tokens = if (isDark) BlackColors else WhiteColors

    val colorScheme =
        if (isDark) {
            darkColorScheme(
                primary = tokens.accent,
                background = tokens.bg,
                onBackground = tokens.textPrimary,
                surface = tokens.surface,
                onSurface = tokens.textPrimary,
                error = tokens.error,
            )
        } else {
            lightColorScheme(
                primary = tokens.accent,
                background = tokens.bg,
                onBackground = tokens.textPrimary,
                surface = tokens.surface,
                onSurface = tokens.textPrimary,
                error = tokens.error,
            )
        }

    // The locals wrap MaterialTheme, so content reads the same tokens the Material scheme was
    // built from; reduceMotion reaches content only through LocalMotion.
    CompositionLocalProvider(
        LocalColorTokens provides tokens,
        LocalSpacing provides SpacingTokens(),
        LocalRadius provides RadiusTokens(),
        LocalMotion provides MotionTokens(reduceMotion = reduceMotion),
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content,
        )
    }
}
