/*
 * Marks which TV player control currently holds focus.
 */
package com.evnomex.client.feature.playback

internal enum class TvPlayerFocus {
    PREVIOUS,
    PLAY_PAUSE,
    NEXT,
    SETTINGS,
    TIMELINE,
}
