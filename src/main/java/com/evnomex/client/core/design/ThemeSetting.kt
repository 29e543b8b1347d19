/*
 * The user's theme choice; resolve turns it into a ThemeMode.
 */
package com.evnomex.client.core.design

import java.time.LocalTime

enum class ThemeSetting {
    AUTO,
    BLACK,
    WHITE,
    ;

    fun resolve(now: LocalTime = LocalTime.now()): ThemeMode =
        when (this) {
            BLACK -> ThemeMode.BLACK
            WHITE -> ThemeMode.WHITE
            // The range is inclusive: 17:59 gives WHITE and 18:00 gives BLACK.
            AUTO -> if (now.hour in 6..17) ThemeMode.WHITE else ThemeMode.BLACK
        }
}
