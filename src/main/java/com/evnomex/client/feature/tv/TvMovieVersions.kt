/*
 * Loads a movie's playback versions at most once per state holder and opens the version picker
 * only when at least one version exists.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState

import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.di.AppGraph

internal suspend fun loadTvMovieVersions(
    versions: MutableState<List<PlaybackVersionOption>>,
    graph: AppGraph,
    movie: Movie,
    library: FederatedLibrary,
    showVersions: MutableState<Boolean>,
) {
    // A non-empty list is reused without a request. An empty one triggers loadTvPlaybackVersions
    // and stores the result even if it is empty, so an empty answer is fetched again on the next
    // call.
    val loadedVersions = versions.value
        .ifEmpty {
            loadTvPlaybackVersions(
                graph,
                movie.id,
                movie.libraryViewId ?: library.libraryViewId,
                movie.viewItemId,
                library.federatedId,
            ).also { versions.value = it }
        }
    if (loadedVersions.isNotEmpty()) {
        showVersions.value = true
    }
}
