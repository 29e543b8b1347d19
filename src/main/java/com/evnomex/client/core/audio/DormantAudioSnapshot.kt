/*
 * Holds a serializable record of an audio queue with its current index, context, options, position
 * and duration, plus shuffle and transient index fields.
 */
package com.evnomex.client.core.audio

import com.evnomex.client.core.model.AudioQueueItem
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can decode data without the defaulted fields, leaving shuffleOrder empty,
 * shufflePosition -1 and the transient indices null.
 */
@Serializable
data class DormantAudioSnapshot(
    val queue: List<AudioQueueItem>,
    val index: Int,
    val context: AudioQueueContext,
    val options: AudioPlaybackOptions,
    val positionMs: Long,
    val durationMs: Long,
    val shuffleOrder: List<Int> = emptyList(),
    val shufflePosition: Int = -1,
    val transientCurrentIndex: Int? = null,
    val transientSequentialNextIndex: Int? = null,
    val transientOriginPosition: Int? = null
)
