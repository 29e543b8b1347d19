package com.evnomex.client.core.audio

import com.evnomex.client.core.model.AudioQueueItem

/**
 * A pre-resolved upcoming track: the queue [index] and [trackId] it was resolved for, the
 * queue [item] itself and its [resolved] playback.
 */
internal data class PrefetchedNext(
  val index: Int,
  val trackId: Long,
  val item: AudioQueueItem,
  val resolved: ResolvedPlayback,
)
