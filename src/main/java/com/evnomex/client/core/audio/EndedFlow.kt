package com.evnomex.client.core.audio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of (current trackId, isEnded) drives auto-advance on natural playback end. */
internal class EndedFlow(
    private val upstream: Flow<AudioPlaybackState>,
) : Flow<Pair<Long?, Boolean>> {
    /**
     * Each upstream state is mapped as it arrives, with no deduplication, so repeated ended states
     * repeat.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Long?, Boolean>>) {
        upstream.collect(EndedMapCollector(collector))
    }
}
