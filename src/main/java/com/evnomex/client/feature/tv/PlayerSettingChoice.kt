/*
 * Lists the ten player settings a selection can refer to.
 */
package com.evnomex.client.feature.tv

internal enum class PlayerSettingChoice {
    PLATFORM,
    STARTUP,
    AHEAD,
    MUSIC,
    SPEED,
    AUTOPLAY,
    INTRO,
    CREDITS,
    SEEK_BACK,
    SEEK_FORWARD,
}
