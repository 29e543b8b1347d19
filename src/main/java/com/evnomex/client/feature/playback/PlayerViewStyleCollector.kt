/*
 * Restyles a bound PlayerView whenever a track change or first rendered frame event arrives,
 * forwarding viewport size, float width, remote-control mode, subtitle appearance and controller
 * visibility to applyCurrentStyle.
 */
package com.evnomex.client.feature.playback

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.ui.PlayerView

import com.evnomex.client.core.playback.SubtitleAppearance
import com.evnomex.client.core.player.PlayerEvent

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerViewStyleCollector(
    private val view: PlayerView,
    private val playerViewRef: MutableState<PlayerView?>,
    private val viewportWidthDp: Int,
    private val viewportHeightDp: Int,
    private val floatWidthDp: Int,
    private val tvRemoteControls: Boolean,
    private val subtitleAppearance: State<SubtitleAppearance>,
    private val subtitleReferenceDp: MutableState<Int>,
    private val controllerVisible: MutableState<Boolean>,
) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        if ((value is PlayerEvent.TrackChanged || value is PlayerEvent.RenderedFirstFrame) &&
            playerViewRef.value === view
        ) {
            // The Int sizes are fixed when the collector is built, while the State and
            // MutableState holders are passed on as live references.
            applyCurrentStyle(
                view,
                viewportWidthDp,
                viewportHeightDp,
                floatWidthDp,
                tvRemoteControls,
                subtitleAppearance,
                subtitleReferenceDp,
                controllerVisible,
            )
        }
    }
}
