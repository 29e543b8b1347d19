package com.evnomex.client.feature.tv

/**
 * Private top-level enum, visible only inside this file.
 */
private enum class TvSettingsPage {
    HOME,
    ACCOUNT,
    LIBRARY,
    PLAYER,
    AUDIO,
    AUDIO_SYNC,
    SUBTITLE,
}
