package com.evnomex.client.core.audio

import kotlinx.coroutines.flow.FlowCollector

internal class ReadyResetCollector(
    private val manager: AudioPlaybackManager,
) : FlowCollector<Boolean> {
    /**
     * A false value leaves consecutiveSkips untouched; only true resets it.
     */
    override suspend fun emit(ready: Boolean) {
        // Once a track becomes ready, clear the skip streak.
        if (ready) manager.consecutiveSkips = 0
    }
}
