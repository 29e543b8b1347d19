/*
 * Function object that turns a marker skip mode into its display label by calling markerLabel.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.playback.MarkerSkipMode

internal class CreditsMarkerLabel : (MarkerSkipMode) -> String {
    /**
     * Delegates to markerLabel, giving the same text as IntroMarkerLabel.
     */
    override fun invoke(value: MarkerSkipMode): String = markerLabel(value)
}
