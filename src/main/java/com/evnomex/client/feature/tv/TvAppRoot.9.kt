package com.evnomex.client.feature.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.launch

/**
 * Signed-in TV shell: loads the libraries, keeps the navigation state and hosts the sidebar,
 * the destination screens and the overlays.
 */
@Composable
private fun TvAuthenticatedApp(graph: AppGraph, accountName: String) {
    // The State holders for libraries, destination, sidebar expansion and focus transition are
    // kept as objects, not only as delegates, because the helper functions receive them and write
    // to them directly.
    val librariesState = remember { mutableStateOf(emptyList<FederatedLibrary>()) }
    var libraries by librariesState
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val navigationHistory = remember { mutableStateListOf<TvDestination>() }
    // This is a plain map, not snapshot state, so adding a memory never triggers recomposition.
    // Entries live as long as this composable stays in the composition.
    val libraryBrowseMemories = remember { mutableMapOf<String, TvLibraryBrowseMemory>() }
    val destinationState = remember { mutableStateOf<TvDestination?>(null) }
    var destination by destinationState
    val navExpandedState = remember { mutableStateOf(true) }
    var navExpanded by navExpandedState
    var showAllLibraries by remember { mutableStateOf(false) }
    val focusTransitioningState = remember { mutableStateOf(false) }
    val focusTransitioning by focusTransitioningState
    val focusManager = LocalFocusManager.current
    val sidebarFocus = remember { FocusRequester() }
    val libraryFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val homeFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val playlistFocus = remember { FocusRequester() }
    val allLibrariesFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val libraryPreferences by graph.libraryPreferenceStore.preferences.collectAsStateWithLifecycle()
    val capabilities by graph.sessionManager.capabilities.collectAsStateWithLifecycle()

    // Copies of the delegated state go into locals so the when branches below can smart-cast them,
    // e.g. loadError to String and selectedDestination to TvDestination.Library.
    val selectedDestination = destination
    val loadError = error
    val isLoading = loading
    val currentCapabilities = capabilities
    val liveAccess = currentCapabilities?.featureAccess?.live
    // An explicit featureAccess.live setting wins. The "live_tv" capability flag is consulted only
    // when that is absent, and null capabilities mean disabled.
    val liveTvEnabled = liveAccess?.enabled ?: currentCapabilities?.isEnabled("live_tv") == true
    // This is remembered once, so the rail and knownLibraries share the same playlist instance.
    val playlistEntry = remember { tvPlaylistLibrary() }
    val regularLibraries = libraries
    // The order is the loaded libraries, then the synthetic live TV entry when enabled, then the
    // playlist entry, always last. The Settings screen and the All Libraries overlay see this full
    // list.
    val knownLibraries = remember(regularLibraries, liveTvEnabled, liveAccess) {
        buildList {
            addAll(libraries)
            if (liveTvEnabled) {
                add(
                    FederatedLibrary(
                        id = "special:live_tv",
                        localLibraryId = -1,
                        title = "Live TV",
                        type = "live_tv",
                        sourceRemote = liveAccess?.remote == true,
                        sourceServerUuid = liveAccess?.sourceServerUuid ?: "live",
                    ),
                )
            }
            add(playlistEntry)
        }
    }
    val visibleLibraries = libraries
    // With no stored preferences the rail shows the playlist followed by the loaded libraries,
    // without live TV. Once preferences exist, the pinned order is used and each entry is resolved
    // against knownLibraries. Pinned ids with no matching library are dropped by mapNotNull.
    val railLibraries = remember(visibleLibraries, knownLibraries, libraryPreferences) {
        if (libraryPreferences.isEmpty()) {
            listOf(playlistEntry) + libraries
        } else {
            graph.libraryPreferenceStore.pinnedOrdered().mapNotNull { preference ->
                knownLibraries.firstOrNull { it.federatedId == preference.federatedId }
            }
        }
    }

    // This runs once per composition entry. Capabilities are ensured before libraries load. Only
    // "tv" and "movie" libraries are kept. Home becomes the destination only on success, so after
    // an error destination stays null. loading is cleared on both paths.
    LaunchedEffect(Unit) {
        graph.ensureCapabilities()
        when (val result = graph.libraryRepository.federatedLibraries()) {
            is Outcome.Ok -> {
                libraries = result.value.filter { library ->
                    library.type == "tv" || library.type == "movie"
                }
                destination = TvDestination.Home
            }
            is Outcome.Err -> error = errorText(result.error)
        }
        loading = false
    }

    val knownLibraryIds = knownLibraries.map { it.federatedId }
    // This runs again whenever loading flips or the set of known library ids changes, e.g. when
    // live TV becomes enabled. With an empty store it seeds the pinned order as playlist first,
    // then the loaded tv/movie libraries, so live TV is not seeded. Otherwise it only re-pins a
    // missing playlist entry at index 0.
    LaunchedEffect(loading, knownLibraryIds) {
        if (!loading) {
            val preferenceStore = graph.libraryPreferenceStore
            if (preferenceStore.current().isEmpty()) {
                preferenceStore.initializePinnedOrder(
                    listOf("special:playlist") + libraries.map { it.federatedId },
                )
            } else if (preferenceStore.preference("special:playlist") == null) {
                preferenceStore.setPinnedAt("special:playlist", 0)
            }
        }
    }

    // The sidebar is focused after load only when a destination was set, that is, when loading
    // succeeded. Waiting one frame lets the sidebar compose and attach sidebarFocus first.
    // runCatching absorbs the failure if the requester is still not attached.
    LaunchedEffect(loading) {
        if (!loading && destination != null) {
            withFrameNanos {}
            runCatching { sidebarFocus.requestFocus() }
        }
    }

    // Back is intercepted only on Settings or when history has entries. Otherwise the system back
    // handling proceeds.
    BackHandler(enabled = selectedDestination == TvDestination.Settings || navigationHistory.isNotEmpty()) {
        back(
            navigationHistory,
            scope,
            focusTransitioningState,
            navExpandedState,
            destinationState,
            sidebarFocus,
            focusManager,
        )
    }

    Box(
        Modifier.fillMaxSize().background(tvBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            // Loading takes precedence over an error, and an error takes precedence over the
            // navigation UI.
            isLoading -> TvLoading("라이브러리 불러오는 중…")
            loadError != null -> TvMessage(loadError)
            else -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // During a focus transition the sidebar is drawn collapsed, collapsing is disabled
                // and focus-driven expand requests are ignored. This keeps the layout still while
                // focus moves.
                val expanded = navExpanded && !focusTransitioning
                val canCollapse = !focusTransitioning
                val expandSidebarOnFocus: () -> Unit = { if (!focusTransitioning) navExpanded = true }
                // This is the requester the sidebar hands focus to when leaving toward the
                // content. Detail, season and All Libraries destinations have none.
                val contentEntry = when (selectedDestination) {
                    TvDestination.Home -> homeFocus
                    TvDestination.Search -> searchFocus
                    is TvDestination.Library -> libraryFocus
                    TvDestination.Playlist -> playlistFocus
                    TvDestination.Settings -> settingsFocus
                    else -> null
                }
                // Picking All Libraries only shows the overlay. It does not change the destination
                // or touch history. While the overlay is visible, other sidebar selections are
                // ignored.
                val openDestinationFromSidebar: (TvDestination) -> Unit = { next ->
                    if (next == TvDestination.AllLibraries) {
                        showAllLibraries = true
                        beginFocusTransition(focusManager, focusTransitioningState, navExpandedState)
                    } else {
                        if (!showAllLibraries) {
                            open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, next)
                        }
                    }
                }
                TvSidebar(
                    libraries = railLibraries,
                    accountName = accountName,
                    current = selectedDestination,
                    expanded = expanded,
                    canCollapse = canCollapse,
                    onExpandSidebar = expandSidebarOnFocus,
                    sidebarFocus = sidebarFocus,
                    allLibrariesFocus = allLibrariesFocus,
                    contentEntry = contentEntry,
                    onOpen = openDestinationFromSidebar,
                )
                // Movie, show and season screens keep focus inside the content. Leaving it to the
                // left moves focus to the sidebar, and every other exit direction is cancelled.
                // Other destinations use no focus group, so focus moves out of them normally.
                val isDetailFocusDestination = selectedDestination is TvDestination.MovieDetail ||
                    selectedDestination is TvDestination.ShowDetail ||
                    selectedDestination is TvDestination.Season
                Box(
                    Modifier.fillMaxHeight().weight(1f).then(
                        if (isDetailFocusDestination) {
                            Modifier
                                .focusProperties {
                                    onExit = {
                                        if (requestedFocusDirection == FocusDirection.Left) {
                                            sidebarFocus.requestFocus()
                                        } else cancelFocusChange()
                                    }
                                }
                                .focusGroup()
                        } else Modifier
                    ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    when (selectedDestination) {
                        TvDestination.Home -> TvHomeScreen(
                            graph = graph,
                            recentLibraries = libraries,
                            contentFocus = homeFocus,
                            sidebarFocus = sidebarFocus,
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onSidebarFocus = { sidebarFocusResolved(scope, focusTransitioningState, navExpandedState, sidebarFocus) },
                            onContinueWatching = { item -> startContinueWatching(graph, item) },
                            onOpenMovie = { library, movie ->
                                open(
                                    navigationHistory,
                                    focusManager,
                                    focusTransitioningState,
                                    navExpandedState,
                                    destinationState,
                                    TvDestination.MovieDetail(library, movie),
                                )
                            },
                            onOpenShow = { library, show -> openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, show) },
                        )
                        TvDestination.Search -> TvSearchScreen(
                            graph = graph,
                            libraries = libraries,
                            contentFocus = searchFocus,
                            sidebarFocus = sidebarFocus,
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onOpenMovie = { library, movie -> open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie)) },
                            onOpenShow = { library, show -> openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, show) },
                        )
                        is TvDestination.Library -> {
                            val library = selectedDestination.library
                            // The synthetic live TV entry has no browsable content, so it gets a
                            // landing screen instead of TvLibraryScreen.
                            if (library.type == "live_tv") {
                                TvLiveLibraryLanding(
                                    contentFocus = libraryFocus,
                                    sidebarFocus = sidebarFocus,
                                    onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                                )
                            } else {
                                // Browse memory is keyed by federatedId, so returning to the same
                                // library restores its previous browse state. Every library with
                                // the same id shares one memory.
                                TvLibraryScreen(
                                    graph = graph,
                                    library = library,
                                    onOpenMovie = { movie -> open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie)) },
                                    onOpenShow = { show -> openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, show) },
                                    onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                                    contentFocus = libraryFocus,
                                    sidebarFocus = sidebarFocus,
                                    initialProvider = selectedDestination.provider,
                                    initialPerson = selectedDestination.actorPpkey,
                                    initialPersonTitle = selectedDestination.resultTitle,
                                    browseMemory = libraryBrowseMemories.getOrPut(library.federatedId) { TvLibraryBrowseMemory() },
                                    onClearRelatedResults = {
                                        clearRelatedResult(
                                            navigationHistory,
                                            focusManager,
                                            focusTransitioningState,
                                            navExpandedState,
                                            destinationState,
                                            scope,
                                            sidebarFocus,
                                            library,
                                        )
                                    },
                                )
                            }
                        }
                        is TvDestination.MovieDetail -> TvMovieDetailScreen(
                            graph = graph,
                            library = selectedDestination.library,
                            movie = selectedDestination.movie,
                            onBack = { back(navigationHistory, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocus, focusManager) },
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onPlayMovie = { movie, movieDetail, selectedVersion ->
                                graph.playbackController.setTvOverlayActive(true)
                                graph.playbackController.playMovie(
                                    ratingKey = movie.id,
                                    library = selectedDestination.library,
                                    resumeAt = if ((movieDetail?.viewOffset ?: 0L) > 0L) movieDetail?.viewOffset ?: 0L else null,
                                    baseUrlOverride = selectedVersion.baseUrl,
                                    ratingKeyOverride = selectedVersion.ratingKey,
                                )
                            },
                            onOpenRelatedMedia = { mediaType, libraryId, mediaId, mediaTitle ->
                                openMetadataMedia(librariesState, scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, selectedDestination.library, mediaType, libraryId, mediaId, mediaTitle)
                            },
                            onOpenProvider = { provider, providerTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, provider = provider, resultTitle = providerTitle))
                            },
                            onOpenActor = { actor, actorTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, actorPpkey = actor, resultTitle = actorTitle))
                            },
                        )
                        is TvDestination.ShowDetail -> TvShowDetailScreen(
                            graph = graph,
                            library = selectedDestination.library,
                            show = selectedDestination.show,
                            seasons = selectedDestination.seasons,
                            onBack = { back(navigationHistory, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocus, focusManager) },
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onOpenSeason = { seasonId, startTransition, loadedSeasons ->
                                val nextDestination = TvDestination.Season(
                                    library = selectedDestination.library,
                                    show = selectedDestination.show,
                                    seasonId = seasonId,
                                    seasons = loadedSeasons,
                                )
                                if (startTransition) {
                                    // This sets the destination directly instead of calling open,
                                    // so this step leaves navigationHistory unchanged. Only the
                                    // focus transition is started first.
                                    beginFocusTransition(focusManager, focusTransitioningState, navExpandedState)
                                    destination = nextDestination
                                } else {
                                    open(
                                        navigationHistory,
                                        focusManager,
                                        focusTransitioningState,
                                        navExpandedState,
                                        destinationState,
                                        nextDestination,
                                    )
                                }
                            },
                            onOpenRelatedMedia = { mediaType, libraryId, mediaId, mediaTitle ->
                                openMetadataMedia(librariesState, scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, selectedDestination.library, mediaType, libraryId, mediaId, mediaTitle)
                            },
                            onOpenProvider = { provider, providerTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, provider = provider, resultTitle = providerTitle))
                            },
                            onOpenActor = { actor, actorTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, actorPpkey = actor, resultTitle = actorTitle))
                            },
                        )
                        is TvDestination.Season -> TvSeasonEpisodesScreen(
                            graph = graph,
                            library = selectedDestination.library,
                            show = selectedDestination.show,
                            seasonId = selectedDestination.seasonId,
                            seasons = selectedDestination.seasons,
                            onBack = { back(navigationHistory, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocus, focusManager) },
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onPlayEpisode = { episode, seasonEpisodes, episodeSeason, selectedVersion ->
                                graph.playbackController.setTvOverlayActive(true)
                                graph.playbackController.playEpisode(
                                    episodeId = episode.id,
                                    resumeAt = episode.viewOffset.takeIf { it > 0L },
                                    baseUrlOverride = selectedVersion.baseUrl,
                                    ratingKeyOverride = selectedVersion.ratingKey,
                                    episodeContext = TvEpisodePlaybackContext(
                                        show = selectedDestination.show,
                                        library = selectedDestination.library,
                                        season = episodeSeason,
                                        seasons = selectedDestination.seasons,
                                        episodes = seasonEpisodes,
                                    ),
                                )
                            },
                            onOpenRelatedMedia = { mediaType, libraryId, mediaId, mediaTitle ->
                                openMetadataMedia(librariesState, scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, selectedDestination.library, mediaType, libraryId, mediaId, mediaTitle)
                            },
                            onOpenProvider = { provider, providerTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, provider = provider, resultTitle = providerTitle))
                            },
                            onOpenActor = { actor, actorTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, actorPpkey = actor, resultTitle = actorTitle))
                            },
                        )
                        // Playlist movies are converted to summaries before opening detail.
                        TvDestination.Playlist -> TvPlaylistScreen(
                            graph = graph,
                            libraries = libraries,
                            contentFocus = playlistFocus,
                            sidebarFocus = sidebarFocus,
                            onOpenMovie = { library, movie -> open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie.asSummary())) },
                            onOpenShow = { library, show ->
                                val summary = show.asShow()
                                val seasonId = show.seasonId
                                if (seasonId != null) {
                                    // A playlist show that carries a seasonId opens that season
                                    // directly. Without one, openShow handles it.
                                    open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Season(library, summary, seasonId))
                                } else {
                                    openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, summary)
                                }
                            },
                            onPlayEpisode = { library, episode -> startPlaylistEpisode(graph, library, episode) },
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                        )
                        TvDestination.Settings -> TvSettingsScreen(
                            graph = graph,
                            libraries = knownLibraries,
                            contentFocus = settingsFocus,
                            sidebarFocus = sidebarFocus,
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                        )
                        // All Libraries is drawn as an overlay above this Box, so the content area
                        // renders nothing for it.
                        TvDestination.AllLibraries -> Unit
                        // Shown only when no destination has been selected.
                        null -> TvMessage("표시할 라이브러리가 없습니다.")
                    }
                }
            }
        }

        // The overlay is declared after the Row, so it draws above the sidebar and content.
        if (showAllLibraries) {
            TvAllLibrariesOverlay(
                knownLibraries,
                {
                    // Dismissing re-expands the sidebar and, one frame later, returns focus to the
                    // All Libraries entry it was opened from. runCatching covers the case where
                    // that entry is not attached yet.
                    showAllLibraries = false
                    navExpanded = true
                    scope.launch {
                        withFrameNanos {}
                        runCatching { allLibrariesFocus.requestFocus() }
                    }
                },
            ) { library ->
                showAllLibraries = false
                // Choosing a library closes the overlay first, then opens that library through the
                // normal navigation path.
                open(
                    navigationHistory,
                    focusManager,
                    focusTransitioningState,
                    navExpandedState,
                    destinationState,
                    TvDestination.Library(library),
                )
            }
        }

        // The clock and the playback overlay are declared last, so they draw above everything else
        // in the Box, including the All Libraries overlay.
        TvClock(Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 22.dp), false)
        TvPlaybackOverlay(graph)
    }
}
