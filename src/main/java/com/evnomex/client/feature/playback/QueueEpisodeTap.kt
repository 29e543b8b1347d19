/*
 * Listens for taps on a queue episode row and runs the shared tap action for that episode.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.evnomex.client.core.playback.VideoQueueItem

internal suspend fun PointerInputScope.detectQueueEpisodeTap(
    onQueueEpisode: ((VideoQueueItem) -> Unit)?,
    episode: VideoQueueItem,
    showQueue: MutableState<Boolean>,
) {
    // The action ignores the tap position.
    detectTapGestures(onTap = queueEpisodeTapAction(onQueueEpisode, episode, showQueue))
}
