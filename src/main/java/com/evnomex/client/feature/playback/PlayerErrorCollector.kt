/*
 * Turns player error events into a visible error message and a failure report to the view model;
 * all other event types are ignored.
 */
package com.evnomex.client.feature.playback

import androidx.compose.runtime.MutableState

import com.evnomex.client.core.player.PlayerEvent
import com.evnomex.client.core.player.PlayerState
import com.evnomex.client.core.player.native_.NativePlayerAdapter

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerErrorCollector(
    private val adapter: NativePlayerAdapter,
    private val vm: PlaybackViewModel,
    private val runtimeError: MutableState<String>,
) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        if (value !is PlayerEvent.Error) return
        // 순간 끊김은 3초 뒤 재생 성공 시 오류로 올리지 않음
        if (value.cause?.contains("IO_") == true) {
            delay(3000)
            // Both READY and PLAYING count as recovered after the wait; any other state lets the
            // IO error through.
            if (adapter.playbackState.value == PlayerState.READY ||
                adapter.playbackState.value == PlayerState.PLAYING) return@emit
        }
        // The shown text falls back from message to cause to a fixed default string.
        runtimeError.value = value.message ?: value.cause ?: "재생 오류"
        vm.reportRuntimeFailure(value.cause, value.message)
    }
}
