package com.evnomex.client.feature.tv

import com.evnomex.client.core.playback.MarkerSkipMode

internal class MarkerLabelSecond : (MarkerSkipMode) -> String {
    /**
     * Delegates to markerLabel, giving the same text as MarkerLabelFirst.
     */
    override fun invoke(value: MarkerSkipMode): String = markerLabel(value)
}
