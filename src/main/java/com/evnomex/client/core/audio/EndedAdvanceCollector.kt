/*
 * Consumes (trackId, isEnded) pairs and asks the playback manager to advance whenever the ended
 * flag is true.
 */
package com.evnomex.client.core.audio

import kotlinx.coroutines.flow.FlowCollector

internal class EndedAdvanceCollector(
    private val manager: AudioPlaybackManager,
) : FlowCollector<Pair<Long?, Boolean>> {
    override suspend fun emit(value: Pair<Long?, Boolean>) {
        if (value.second) manager.advance(true)
    }
}
