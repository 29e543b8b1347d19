package com.evnomex.client.feature.tv

import com.evnomex.client.core.playback.MarkerSkipMode

private class MarkerLabelFirst : (MarkerSkipMode) -> String {
    /**
     * Delegates to markerLabel, giving the same text as MarkerLabelSecond.
     */
    override fun invoke(value: MarkerSkipMode): String = markerLabel(value)
}
