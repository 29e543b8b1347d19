package com.evnomex.client.feature.tv

/**
 * Pages of TvSettingsScreen; HOME lists the others.
 */
internal enum class TvSettingsPage {
    HOME,
    ACCOUNT,
    LIBRARY,
    PLAYER,
    AUDIO,
    AUDIO_SYNC,
    SUBTITLE,
}
