/*
 * Emits the isReady flag of each upstream playback state by wrapping the downstream collector in
 * ReadyMapCollector.
 */
package com.evnomex.client.core.audio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadyFlow(
    private val upstream: Flow<AudioPlaybackState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReadyMapCollector(collector))
    }
}
