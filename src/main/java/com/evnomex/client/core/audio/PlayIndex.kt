/*
 * Starts playback of a prefetched next track by passing its stored URL, decision, playback info
 * and part id straight to playResolved.
 */
package com.evnomex.client.core.audio

import com.evnomex.client.core.model.AudioQueueItem

internal suspend fun AudioPlaybackManager.playCachedNext(
    requestGeneration: Int,
    item: AudioQueueItem,
    cachedNext: PrefetchedNext,
    newIndex: Int,
    startPosition: Long,
) {
    // If the manager's generation has changed since this request was made, the call does nothing.
    if (requestGeneration != generation) return
    playResolved(
        item,
        cachedNext.resolved.url,
        newIndex,
        startPosition,
        cachedNext.resolved.decision,
        cachedNext.resolved.playbackInfo,
        cachedNext.resolved.selectedPartId,
    )
}
