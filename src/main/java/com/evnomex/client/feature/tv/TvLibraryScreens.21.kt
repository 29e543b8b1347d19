package com.evnomex.client.feature.tv

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * TvSeasonEpisodesScreen composable: its state, the effects that load seasons,
 * episodes, progress and playlist membership, and the jump dialog and version dialog.
 */
@Composable
fun TvSeasonEpisodesScreen(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    initialSeasonId: Long,
    initialSeasons: List<Season> = emptyList(),
    onBack: () -> Unit,
    onContentFocused: () -> Unit,
    onPlay: (Episode, List<Episode>, Season, PlaybackVersionOption) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit = { _, _, _, _ -> },
    onFilter: (String, String) -> Unit = { _, _ -> },
    onActorPpkey: (String, String) -> Unit = { _, _ -> },
) {
    val detail = remember(show.id) { mutableStateOf<MovieDetail?>(null) }
    val seasons = remember(show.id) { mutableStateOf(initialSeasons) }
    val selectedSeasonId = remember(initialSeasonId) { mutableStateOf(initialSeasonId) }
    // Keyed on the selected season, so switching seasons starts with an empty episode list until
    // the new season's episodes load; the progress, playlist and focus-index states below reset
    // the same way.
    val episodes = remember(selectedSeasonId.value) { mutableStateOf<List<Episode>>(emptyList()) }
    // Starts true so the auto-focus effect does nothing before the first episode load finishes.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val jumpOpen = remember { mutableStateOf(false) }
    val versionEpisode = remember { mutableStateOf<Episode?>(null) }
    val versionOptions = remember { mutableStateOf<List<PlaybackVersionOption>>(emptyList()) }
    val episodeProgress = remember(selectedSeasonId.value) { mutableStateOf<Map<Long, ProgressDto>>(emptyMap()) }
    val playlistIds = remember(selectedSeasonId.value) { mutableStateOf<Map<Long, Long>>(emptyMap()) }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val pendingJumpIndex = remember { mutableIntStateOf(-1) }
    val episodeListState = rememberLazyListState()
    val jumpFocusRequester = remember { FocusRequester() }
    val episodeFocusRequester = remember { FocusRequester() }
    val autoFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val focusSelectedEpisodeIndex = remember(selectedSeasonId.value) { mutableIntStateOf(-1) }

    LaunchedEffect(show.id) {
        if (detail.value == null) {
            val result = graph.showRepository.detail(library.libraryId, show.id, library.federatedId)
            if (result is Outcome.Ok) detail.value = result.value
        }
    }

    // Skipped when seasons were passed in through initialSeasons.
    LaunchedEffect(show.id) {
        if (seasons.value.isEmpty()) {
            val result = graph.showRepository.seasons(library.libraryId, show, library.federatedId)
            if (result is Outcome.Ok) {
                seasons.value = normalizeTvSeasons(result.value)
                if (seasons.value.none { it.id == selectedSeasonId.value }) {
                    // Fallback order when the requested season is absent: display season 1, then
                    // the first season whose display number is not 0, then the first season, else
                    // the current id is kept.
                    selectedSeasonId.value = seasons.value.firstOrNull { it.displaySeasonNo == 1 }?.id
                        ?: seasons.value.firstOrNull { it.displaySeasonNo != 0 }?.id
                        ?: seasons.value.firstOrNull()?.id
                        ?: selectedSeasonId.value
                }
            } else if (result is Outcome.Err) {
                error.value = errorText(result.error)
            }
        }
    }

    LaunchedEffect(selectedSeasonId.value, seasons.value) {
        // Waits until the selected id is in the season list, so an id that no loaded season has is
        // neither stored as the preference nor used to fetch episodes.
        if (seasons.value.none { it.id == selectedSeasonId.value }) return@LaunchedEffect
        graph.showSeasonPreferenceStore.setSelectedSeason(
            null,
            library.federatedId,
            library.libraryId,
            show.id,
            selectedSeasonId.value,
        )
        // Clears any jump left over from the previous season; otherwise the auto-focus effect
        // would stay blocked.
        pendingJumpIndex.intValue = -1
        loading.value = true
        error.value = null
        val result = graph.showRepository.episodes(library.libraryId, show.id, selectedSeasonId.value, library.federatedId)
        if (result is Outcome.Ok) {
            episodes.value = orderEpisodesForTvView(result.value)
        } else if (result is Outcome.Err) {
            error.value = errorText(result.error)
        }
        loading.value = false
    }

    // Keyed on the episode ids rather than the episodes, so progress is fetched again only when
    // the set of ids changes.
    LaunchedEffect(episodes.value.map { it.id }, library.federatedId, show.libraryViewId, library.libraryViewId) {
        val ids = episodes.value.map { it.id }
        if (ids.isEmpty()) {
            episodeProgress.value = emptyMap()
            return@LaunchedEffect
        }
        // The show's own library view id takes precedence over the library's.
        val result = graph.progressRepository.progressMany(ids, library.federatedId, show.libraryViewId ?: library.libraryViewId)
        // An error or a null result clears the progress map instead of keeping the previous
        // season's entries.
        episodeProgress.value = if (result is Outcome.Ok) result.value ?: emptyMap() else emptyMap()
    }

    LaunchedEffect(episodes.value.map { it.id }, library.federatedId) {
        val episodeIds = episodes.value.map { it.id }.toHashSet()
        val response = graph.playlistRepository.get()
        val playlist = if (response is Outcome.Ok) response.value?.episodes.orEmpty() else emptyList()
        playlistIds.value = playlist
            .filter { item ->
                item.metadataItemId in episodeIds && if (library.remote) {
                    item.source?.routingId() == library.federatedId
                } else {
                    item.source?.routingId() == null
                }
            }
            .associate { it.metadataItemId to it.itemId }
    }

    LaunchedEffect(loading.value, episodes.value, selectedSeasonId.value) {
        // Auto-focus waits until loading ends and episodes exist, and yields to a pending jump so
        // it does not pull focus back from the jumped-to episode.
        if (loading.value || episodes.value.isEmpty() || pendingJumpIndex.intValue >= 0) return@LaunchedEffect
        val remembered = graph.showSeasonPreferenceStore.selectedEpisode(
            null,
            library.federatedId,
            library.libraryId,
            show.id,
            selectedSeasonId.value,
        )
        val rememberedNumber = graph.showSeasonPreferenceStore.selectedEpisodeNumber(
            null,
            library.federatedId,
            library.libraryId,
            show.id,
            selectedSeasonId.value,
        )
        // Focus fallback order: the remembered episode id, then the remembered episode number,
        // then episode 1, then index 0.
        focusSelectedEpisodeIndex.intValue = episodes.value.indexOfFirst { it.id == remembered }
            .takeIf { it >= 0 }
            ?: episodes.value.indexOfFirst { it.episodeNumber == rememberedNumber }
            .takeIf { it >= 0 }
            ?: episodes.value.indexOfFirst { it.episodeNumber == 1 }
            .takeIf { it >= 0 }
            ?: 0
        episodeListState.scrollToItem(focusSelectedEpisodeIndex.intValue)
        // Waits 100 ms after the scroll before requesting focus, so the target item has time to be
        // composed.
        delay(100)
        episodeFocusRequester.requestFocus()
        onContentFocused()
    }

    val selectedSeason = seasons.value.firstOrNull { it.id == selectedSeasonId.value }
    val detailValue = detail.value
    CinematicBackground(
        artworkUrl = imageUrl(graph, library.federatedId, detailValue?.artUrl),
    ) {
        TvSeasonEpisodesContent(onBack, show, selectedSeason, episodes, jumpOpen, actionMessage, seasons, selectedSeasonId, graph, library, detail, scope, episodeListState, episodeProgress, onPlay, onContentFocused, focusSelectedEpisodeIndex, onFilter, onActorPpkey, onOpenMedia, autoFocusRequester, loading, error, jumpFocusRequester, episodeFocusRequester, versionOptions, versionEpisode, pendingJumpIndex)
    }

    if (jumpOpen.value) {
        EpisodeJumpDialog(
            onDismiss = { jumpOpen.value = false },
            onJump = { requestedEpisodeNumber ->
                jumpToEpisode(scope, episodes, jumpOpen, pendingJumpIndex, episodeListState, jumpFocusRequester, requestedEpisodeNumber)
            },
        )
    }

    val selectedEpisode = versionEpisode.value
    if (selectedEpisode != null) {
        val existingPlaylistItemId = playlistIds.value[selectedEpisode.id]
        val progress = episodeProgress.value[selectedEpisode.id]
        // Watched state is set on the part: the episode's part id, else the first version's part
        // id, else 0.
        val itemId = selectedEpisode.partId ?: versionOptions.value.firstOrNull()?.partId ?: 0L
        TvPlaybackVersionDialog(
            options = versionOptions.value.takeIf { it.size > 1 }.orEmpty(),
            showOptions = true,
            playlistActionTitle = "에피소드 작업",
            playlistActions = listOf(
                (if (progress?.completed == true) "시청하지 않은 것으로 표시" else "시청한 것으로 표시") to {
                    scope.launch {
                        // Uses the progress captured when the dialog opened, so the action and its
                        // message match the label the user saw.
                        val result = if (progress?.completed == true) {
                            graph.progressRepository.removeWatched(library.federatedId, itemId)
                        } else {
                            graph.progressRepository.markWatched(library.federatedId, itemId)
                        }
                        if (result is Outcome.Ok) {
                            episodeProgress.value = episodeProgress.value + (selectedEpisode.id to result.value)
                            actionMessage.value = if (progress?.completed == true) {
                                "시청하지 않은 것으로 표시했습니다."
                            } else {
                                "시청한 것으로 표시했습니다."
                            }
                        } else if (result is Outcome.Err) {
                            actionMessage.value = errorText(result.error)
                        }
                        // The dialog closes after the action whether it succeeded or failed.
                        versionEpisode.value = null
                    }
                },
                (if (existingPlaylistItemId == null) "+ 재생목록에 추가" else "- 재생목록에서 삭제") to {
                    scope.launch {
                        if (existingPlaylistItemId == null) {
                            val result = graph.playlistRepository.add(selectedEpisode.id, selectedEpisode.title, library.federatedId)
                            if (result is Outcome.Ok) {
                                // Records the new playlist item id so a later removal can use it
                                // without reloading the playlist.
                                playlistIds.value = playlistIds.value + (selectedEpisode.id to result.value.itemId)
                                actionMessage.value = "재생목록에 추가했습니다."
                            } else if (result is Outcome.Err) {
                                actionMessage.value = errorText(result.error)
                            }
                        } else {
                            val result = graph.playlistRepository.remove(existingPlaylistItemId)
                            if (result is Outcome.Ok) {
                                playlistIds.value = playlistIds.value - selectedEpisode.id
                                actionMessage.value = "재생목록에서 삭제했습니다."
                            } else if (result is Outcome.Err) {
                                actionMessage.value = errorText(result.error)
                            }
                        }
                        versionEpisode.value = null
                    }
                },
            ),
            onSelect = { option ->
                versionEpisode.value = null
                val season = selectedSeason ?: return@TvPlaybackVersionDialog
                onPlay(selectedEpisode, episodes.value, season, option)
            },
            onDismiss = { versionEpisode.value = null },
        )
    }
}
