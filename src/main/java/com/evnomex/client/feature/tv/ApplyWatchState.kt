package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph

/**
 * Applies [markWatched] for [target] via the progress repository, then mirrors the
 * change into the episode list's progress map. Always clears the version episode
 * and reports a short status message (success / failure).
 */
internal suspend fun applyWatchState(
    target: Episode,
    library: FederatedLibrary,
    selectedPartId: Long,
    targetProgress: ProgressDto?,
    graph: AppGraph,
    markWatched: Boolean,
    episodeProgress: MutableState<Map<Long, ProgressDto>>,
    actionMessage: MutableState<String?>,
    versionEpisode: MutableState<Episode?>,
) {
    val outcome = graph.progressRepository.setWatchState(
        target.asProgressItem(library.federatedId, selectedPartId, targetProgress),
        markWatched,
    )
    actionMessage.value = when (outcome) {
        is Outcome.Ok -> {
            // With no existing progress, a fresh entry for this episode and part is the base.
            // Marking watched keeps the old position, and percent is 100 when there was none.
            // Unmarking sets both to 0.
            val updated = (targetProgress ?: ProgressDto(target.id, selectedPartId)).copy(
                positionMs = if (markWatched) (targetProgress?.positionMs ?: 0L) else 0L,
                percent = if (markWatched) (targetProgress?.percent ?: 100.0) else 0.0,
                completed = markWatched,
            )
            // A new map is assigned so state readers see the change. It replaces any earlier entry
            // for target.id.
            episodeProgress.value = episodeProgress.value + (target.id to updated)
            if (markWatched) "시청한 것으로 표시했습니다." else "시청하지 않은 것으로 표시했습니다."
        }
        is Outcome.Err -> "시청 상태를 바꾸지 못했습니다."
    }
    // Runs on both success and failure.
    versionEpisode.value = null
}
