package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.PlaylistMovieItem
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.launch

private fun tvAuthenticatedAppOpenShow(
    scope: kotlinx.coroutines.CoroutineScope,
    graph: AppGraph,
    history: SnapshotStateList<TvDestination>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    focusTransitioningState: MutableState<Boolean>,
    navExpandedState: MutableState<Boolean>,
    destinationState: MutableState<TvDestination>,
    library: FederatedLibrary,
    show: ShowSummary,
) {
    scope.launch {
        // If loading seasons fails, the show still opens, as ShowDetail without a season list, so
        // navigation is never blocked.
        when (val seasons = graph.showRepository.seasons(library.libraryId, show, library.federatedId)) {
            is Outcome.Ok -> {
                val normalizedSeasons = seasons.value.normalizeTvSeasons()
                // The preferred season is matched by displaySeasonNo, not id. If nothing matches,
                // no preference is stored.
                val preferredSeason = show.preferredSeasonNumber?.let { preferredNumber ->
                    normalizedSeasons.firstOrNull { it.displaySeasonNo == preferredNumber }
                }
                if (preferredSeason != null) {
                    // This runs before the navigation below, in the same coroutine.
                    graph.showSeasonPreferenceStore.setSelectedSeason(
                        null,
                        federatedId = library.federatedId,
                        libraryId = library.libraryId,
                        showId = show.id,
                        seasonId = preferredSeason.id,
                    )
                    // The episode preference is stored only when a preferred season matched, and
                    // it is keyed to that season's id.
                    show.preferredEpisodeNumber?.let { preferredEpisodeNumber ->
                        graph.showSeasonPreferenceStore.setPreferredEpisodeNumber(
                            null,
                            federatedId = library.federatedId,
                            libraryId = library.libraryId,
                            showId = show.id,
                            seasonId = preferredSeason.id,
                            episodeNumber = preferredEpisodeNumber,
                        )
                    }
                }
                // When directEntrySeason returns a season, the show detail screen is skipped and
                // the season opens directly.
                val directSeason = directEntrySeason(library.seasonDisplayMode, normalizedSeasons)
                if (directSeason != null) {
                    tvAuthenticatedAppOpen(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Season(library, show, directSeason.id, normalizedSeasons))
                } else {
                    tvAuthenticatedAppOpen(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.ShowDetail(library, show, normalizedSeasons))
                }
            }
            is Outcome.Err -> {
                tvAuthenticatedAppOpen(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.ShowDetail(library, show))
            }
        }
    }
}

/**
 * Resolves the library by libraryViewId. If no library matches, it returns without navigating.
 */
private fun tvAuthenticatedAppOpenMetadataMedia(
    librariesState: MutableState<List<FederatedLibrary>>,
    scope: kotlinx.coroutines.CoroutineScope,
    graph: AppGraph,
    history: SnapshotStateList<TvDestination>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    focusTransitioningState: MutableState<Boolean>,
    navExpandedState: MutableState<Boolean>,
    destinationState: MutableState<TvDestination>,
    sourceLibrary: FederatedLibrary,
    mediaType: String,
    libraryViewId: Long,
    id: Long,
    title: String,
) {
    // Prefer the library on the same source server, then any library with a matching id.
    val destinationLibrary = tvAuthenticatedAppLambda1(librariesState)
        .firstOrNull { it.libraryId == libraryViewId && it.sourceServerId == sourceLibrary.sourceServerId }
        ?: tvAuthenticatedAppLambda1(librariesState).firstOrNull { it.libraryId == libraryViewId }
        ?: return
    // Any mediaType other than "show" is opened as a movie.
    if (mediaType == "show") {
        tvAuthenticatedAppOpenShow(
            scope = scope,
            graph = graph,
            history = history,
            focusManager = focusManager,
            focusTransitioningState = focusTransitioningState,
            navExpandedState = navExpandedState,
            destinationState = destinationState,
            library = destinationLibrary,
            show = ShowSummary(id = id, name = title, libraryViewId = destinationLibrary.libraryViewId),
        )
    } else {
        // Only the id, title and library view are known here, so the other Movie fields are null
        // or empty.
        tvAuthenticatedAppOpen(
            history,
            focusManager,
            focusTransitioningState,
            navExpandedState,
            destinationState,
            TvDestination.MovieDetail(destinationLibrary, Movie(id, title, null, null, null, null, null, emptyList(), destinationLibrary.libraryViewId)),
        )
    }
}

private fun tvAuthenticatedAppLambda42_0(history: SnapshotStateList<TvDestination>, destinationState: MutableState<TvDestination>, scope: kotlinx.coroutines.CoroutineScope, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, sidebarFocusRequester: androidx.compose.ui.focus.FocusRequester, focusManager: androidx.compose.ui.focus.FocusManager) {
    // Back on Settings with empty history moves focus to the sidebar instead of navigating back.
    if (tvAuthenticatedAppLambda12(destinationState) == TvDestination.Settings && history.isEmpty()) {
        tvAuthenticatedAppSidebarFocusResolved(scope, focusTransitioningState, navExpandedState, sidebarFocusRequester)
    } else {
        tvAuthenticatedAppBack(history, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocusRequester, focusManager)
    }
}

private fun tvAuthenticatedAppLambda43_0_1_0(history: SnapshotStateList<TvDestination>, scope: kotlinx.coroutines.CoroutineScope, showAllLibrariesState: MutableState<Boolean>, destinationState: MutableState<TvDestination>, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, sidebarFocusRequester: androidx.compose.ui.focus.FocusRequester, focusManager: androidx.compose.ui.focus.FocusManager, destination: TvDestination) {
    // AllLibraries leaves history and destination untouched. It only passes true with
    // showAllLibrariesState.
    if (destination == TvDestination.AllLibraries) {
        tvAuthenticatedAppLambda19(showAllLibrariesState, true)
    } else if (sidebarDestinationKey(destination) == sidebarDestinationKey(tvAuthenticatedAppLambda12(destinationState))) {
        tvAuthenticatedAppSidebarFocusResolved(scope, focusTransitioningState, navExpandedState, sidebarFocusRequester)
    } else if (destination == TvDestination.Home || destination == TvDestination.Playlist) {
        // Home and Playlist clear history, start no focus transition and keep the nav expanded
        // with focus on the sidebar.
        history.clear()
        tvAuthenticatedAppLambda13(destinationState, destination)
        tvAuthenticatedAppLambda22(focusTransitioningState, false)
        tvAuthenticatedAppLambda16(navExpandedState, true)
        scope.launch {
            sidebarFocusRequester.requestFocus()
        }
    } else {
        // The focus transition begins before history is cleared and the destination is switched.
        tvAuthenticatedAppBeginFocusTransition(focusManager, focusTransitioningState, navExpandedState)
        history.clear()
        tvAuthenticatedAppLambda13(destinationState, destination)
    }
}

private fun tvAuthenticatedAppLambda43_0_3_3_0(history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination>, library: FederatedLibrary, movie: Movie) {
    tvAuthenticatedAppOpen(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie))
}

private fun tvAuthenticatedAppLambda43_0_3_6_0(history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination>, library: FederatedLibrary, movie: Movie) {
    tvAuthenticatedAppOpen(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie))
}

private fun tvAuthenticatedAppLambda43_0_3_9_0(screen: TvDestination, history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination>, movie: Movie) {
    // This is only valid while screen is a TvDestination.Library. Any other screen throws
    // ClassCastException.
    tvAuthenticatedAppOpen(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail((screen as TvDestination.Library).library, movie))
}

private fun tvAuthenticatedAppLambda43_0_3_16_0(graph: AppGraph, screen: TvDestination, movie: Movie, detail: MovieDetail, version: PlaybackVersionOption?) {
    // This is only valid while screen is a TvDestination.MovieDetail. Otherwise the cast throws.
    startMovie(graph, (screen as TvDestination.MovieDetail).library, movie, detail, version)
}

private fun tvAuthenticatedAppLambda43_0_3_28_0(graph: AppGraph, screen: TvDestination, episode: Episode, episodes: List<Episode>, season: Season, version: PlaybackVersionOption?) {
    // After the cast, screen is smart-cast, so screen.show comes from the same Season destination.
    // A non-Season screen throws.
    startEpisode(graph, (screen as TvDestination.Season).library, screen.show, season.id, episode, episodes, version)
}

private fun tvAuthenticatedAppLambda43_0_3_32_0(history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination>, library: FederatedLibrary, item: PlaylistMovieItem) {
    // Playlist entries are converted with asMovie so they open the same MovieDetail destination as
    // library movies.
    tvAuthenticatedAppOpen(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, item.asMovie()))
}

private fun tvAuthenticatedAppLambda43_1_0(scope: kotlinx.coroutines.CoroutineScope, showAllLibrariesState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, allLibrariesFocusRequester: androidx.compose.ui.focus.FocusRequester) {
    // Closing all libraries returns to the expanded nav with focus on allLibrariesFocusRequester,
    // and the destination is unchanged.
    tvAuthenticatedAppLambda19(showAllLibrariesState, false)
    tvAuthenticatedAppLambda16(navExpandedState, true)
    scope.launch {
        allLibrariesFocusRequester.requestFocus()
    }
}

private fun tvAuthenticatedAppLambda43_2_0(history: SnapshotStateList<TvDestination>, showAllLibrariesState: MutableState<Boolean>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination>, library: FederatedLibrary) {
    // Choosing a library closes the all-libraries view first, then replaces history with the
    // library's sidebar destination.
    tvAuthenticatedAppLambda19(showAllLibrariesState, false)
    tvAuthenticatedAppBeginFocusTransition(focusManager, focusTransitioningState, navExpandedState)
    history.clear()
    tvAuthenticatedAppLambda13(destinationState, sidebarDestination(library))
}
