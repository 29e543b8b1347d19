/*
 * Turns each playback state into a (trackId, isEnded) pair for the downstream collector; trackId
 * is null when there is no current item.
 */
package com.evnomex.client.core.audio

import kotlinx.coroutines.flow.FlowCollector

internal class EndedMapCollector(
    private val downstream: FlowCollector<Pair<Long?, Boolean>>,
) : FlowCollector<AudioPlaybackState> {
    override suspend fun emit(value: AudioPlaybackState) {
        downstream.emit(value.item?.trackId to value.isEnded)
    }
}
