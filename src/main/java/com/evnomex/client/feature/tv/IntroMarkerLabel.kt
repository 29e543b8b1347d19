/*
 * Function object that turns a marker skip mode into its display label; it and the credits variant
 * both call the shared markerLabel below.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.playback.MarkerSkipMode

internal class IntroMarkerLabel : (MarkerSkipMode) -> String {
    /**
     * Delegates to markerLabel, giving the same text as CreditsMarkerLabel.
     */
    override fun invoke(value: MarkerSkipMode): String = markerLabel(value)
}

/**
 * Exhaustive when over both modes, so a new MarkerSkipMode entry stops compilation here.
 */
internal fun markerLabel(value: MarkerSkipMode): String = when (value) {
    MarkerSkipMode.AUTO -> "자동 스킵"
    MarkerSkipMode.MANUAL -> "버튼 눌러 스킵"
}
