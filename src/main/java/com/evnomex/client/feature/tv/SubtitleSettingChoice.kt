/*
 * Lists the six subtitle settings a selection can refer to.
 */
package com.evnomex.client.feature.tv

internal enum class SubtitleSettingChoice {
    STYLE,
    SIZE,
    COLOR,
    WEIGHT,
    BACKGROUND,
    POSITION,
}
