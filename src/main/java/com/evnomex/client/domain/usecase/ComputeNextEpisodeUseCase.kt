package com.evnomex.client.domain.usecase

import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.playback.ascendingForPlayback

/**
 * The episode that should play after the current one.
 *
 * The queue is the episodes in [ascendingForPlayback] order. The current episode is matched by id,
 * not position; a current episode absent from the list therefore has no next.
 */
class ComputeNextEpisodeUseCase {
    fun next(episodes: List<Episode>, currentEpisodeId: Long): Episode? {
        val queue = episodes.ascendingForPlayback()
        val currentIndex = queue.indexOfFirst { it.id == currentEpisodeId }
        // An index of -1 must not fall through to index 0. getOrNull also yields null after the
        // last episode.
        return if (currentIndex < 0) null else queue.getOrNull(currentIndex + 1)
    }
}
