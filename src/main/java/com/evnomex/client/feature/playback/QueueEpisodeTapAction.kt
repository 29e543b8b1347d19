/*
 * Builds the queue episode tap handler: it hides the queue first, then passes the episode to the
 * callback, which may be null.
 */
package com.evnomex.client.feature.playback

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.evnomex.client.core.playback.VideoQueueItem

internal fun queueEpisodeTapAction(
    onQueueEpisode: ((VideoQueueItem) -> Unit)?,
    episode: VideoQueueItem,
    showQueue: MutableState<Boolean>,
): (Offset) -> Unit = {
    showQueue.value = false
    onQueueEpisode?.invoke(episode)
}
