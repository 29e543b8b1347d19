/*
 * Sends a watched or unwatched mark for a continue-watching item. On success it patches the local
 * progress state to match; in every case it sets a user message.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState

import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph

internal suspend fun updateTvWatchState(
    graph: AppGraph,
    item: ContinueWatchingItem,
    markWatched: Boolean,
    movie: Movie,
    partId: Long?,
    progress: MutableState<ProgressDto?>,
    playlistMessage: MutableState<String?>,
) {
    playlistMessage.value = when (graph.progressRepository.setWatchState(item, markWatched)) {
        is Outcome.Ok -> {
            // With no progress loaded yet, a fresh ProgressDto for this movie and part is the
            // base.
            val current = progress.value ?: ProgressDto(movie.id, partId)
            // Marking watched keeps the position and any existing percent, and uses 100.0 only
            // when no progress was loaded. Unmarking resets position and percent to zero. Example:
            // null progress with markWatched true gives percent 100.0 and completed true.
            progress.value =
                current.copy(
                    positionMs = if (markWatched) current.positionMs else 0,
                    percent = if (markWatched) progress.value?.percent ?: 100.0 else 0.0,
                    completed = markWatched,
                )
            if (markWatched) "시청한 것으로 표시했습니다." else "시청하지 않은 것으로 표시했습니다."
        }
        is Outcome.Err -> "시청 상태를 바꾸지 못했습니다."
    }
}
