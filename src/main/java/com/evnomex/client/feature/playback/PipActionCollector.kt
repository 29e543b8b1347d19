/*
 * Maps each picture-in-picture action collected from a flow onto a call on the native player
 * adapter, so collecting a VideoPipAction flow with this collector drives playback directly.
 */
package com.evnomex.client.feature.playback

import com.evnomex.client.core.playback.VideoPipAction
import com.evnomex.client.core.player.PlayerState
import com.evnomex.client.core.player.native_.NativePlayerAdapter

import kotlinx.coroutines.flow.FlowCollector

internal class PipActionCollector(
    private val adapter: NativePlayerAdapter,
) : FlowCollector<VideoPipAction> {
    override suspend fun emit(value: VideoPipAction) {
        when (value) {
            // Any state other than PLAYING makes the toggle call play rather than pause.
            VideoPipAction.TOGGLE_PLAY ->
                if (adapter.playbackState.value == PlayerState.PLAYING) adapter.pause() else adapter.play()
            VideoPipAction.SEEK_BACK -> adapter.seekBack()
            VideoPipAction.SEEK_FORWARD -> adapter.seekForward()
        }
    }
}
