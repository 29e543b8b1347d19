/*
 * Forwards only the isReady flag of each playback state to the downstream collector.
 */
package com.evnomex.client.core.audio

import kotlinx.coroutines.flow.FlowCollector

internal class ReadyMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AudioPlaybackState> {
    override suspend fun emit(value: AudioPlaybackState) {
        downstream.emit(value.isReady)
    }
}
