package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TvShowDetailScreen(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    initialSeasons: List<Season> = emptyList(),
    onBack: () -> Unit,
    onContentFocused: () -> Unit,
    onOpenSeason: (seasonId: Long, previewAvailable: Boolean, seasons: List<Season>) -> Unit,
    onOpenMedia: (mediaId: String, positionMs: Long, durationMs: Long, title: String) -> Unit = { _, _, _, _ -> },
    onFilter: (kind: String, value: String) -> Unit = { _, _ -> },
    onActorPpkey: (federatedId: String, ppKey: String) -> Unit = { _, _ -> }
) {
    var detail by remember(show.id) { mutableStateOf<MovieDetail?>(null) }
    var seasons by remember(show.id) { mutableStateOf(initialSeasons) }
    var representativeSource by remember(show.id) { mutableStateOf<PlaybackSource?>(null) }
    var error by remember(show.id) { mutableStateOf<String?>(null) }
    val firstSeasonFocus = remember { FocusRequester() }
    val firstMetadataFocus = remember { FocusRequester() }
    val seasonListState = rememberLazyListState()
    val selectedSeasonId = graph.showSeasonPreferenceStore.selectedSeason(
        null,
        library.federatedId,
        library.libraryId,
        show.id
    )
    // Prefer the remembered season, then Season 1, then any non-special season.
    val preferredSeasonIndex = seasons
        .indexOfFirst { selectedSeasonId != null && it.id == selectedSeasonId }
        .takeIf { it >= 0 }
        ?: seasons.indexOfFirst { it.displaySeasonNo == 1 }.takeIf { it >= 0 }
        ?: seasons.indexOfFirst { it.displaySeasonNo != 0 }.takeIf { it >= 0 }
        ?: 0
    val focusedSeasonId = seasons.getOrNull(preferredSeasonIndex)?.id

    LaunchedEffect(show.id) {
        when (val r = graph.showRepository.detail(library.libraryId, show.id, library.federatedId)) {
            is Outcome.Ok -> detail = r.value
            is Outcome.Err -> error = errorText(r.error)
        }
        if (seasons.isEmpty()) {
            when (val r = graph.showRepository.seasons(library.libraryId, show, library.federatedId)) {
                is Outcome.Ok -> {
                    seasons = normalizeTvSeasons(r.value)
                }
                is Outcome.Err -> error = errorText(r.error)
            }
        }
    }

    LaunchedEffect(show.id, seasons) {
        if (seasons.isEmpty()) return@LaunchedEffect
        val representativeSeason = representativeTvSeason(seasons) ?: return@LaunchedEffect
        val representativeEpisodes =
            when (
                val result = graph.showRepository.episodes(
                    libraryId = library.libraryId,
                    showId = show.id,
                    seasonId = representativeSeason.id,
                    federatedId = library.federatedId
                )
            ) {
                is Outcome.Ok -> result.value
                is Outcome.Err -> emptyList()
            }
        val representativeEpisode = representativeTvEpisode(representativeEpisodes)
        representativeSource = representativeEpisode?.toPlaybackSource()
        // If the representative season has no episode, fall back to the
        // Specials season (season 0).
        if (representativeEpisode == null && representativeSeason.displaySeasonNo > 0) {
            val specials = seasons.filter { it.displaySeasonNo == 0 }.minByOrNull { it.id }
            if (specials != null) {
                val specialsEpisodes =
                    when (
                        val result = graph.showRepository.episodes(
                            libraryId = library.libraryId,
                            showId = show.id,
                            seasonId = specials.id,
                            federatedId = library.federatedId
                        )
                    ) {
                        is Outcome.Ok -> result.value
                        is Outcome.Err -> emptyList()
                    }
                representativeSource = representativeTvEpisode(specialsEpisodes)?.toPlaybackSource()
            }
        }
    }

    LaunchedEffect(seasons) {
        val directSeason = directEntrySeason(library.seasonDisplayMode, seasons)
        if (directSeason != null) {
            onOpenSeason(directSeason.id, true, seasons)
            return@LaunchedEffect
        }

        if (seasons.isNotEmpty()) {
            seasonListState.scrollToItem(preferredSeasonIndex)
            delay(100)
            firstSeasonFocus.requestFocus()
            onContentFocused()
        }
    }

    val current = detail
    val artUrl = imageUrl(graph, library.federatedId, current?.artUrl)
    CinematicBackground(imageUrl = artUrl) {
        val scope = rememberCoroutineScope()
        VerticalTvListRail(
            listState = seasonListState,
            leadingContent = {
                item {
                    TextButton(modifier = Modifier.onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) return@onPreviewKeyEvent false
                        scope.launch {
                            if (seasons.isEmpty()) {
                                firstMetadataFocus.requestFocus()
                            } else {
                                seasonListState.scrollToItem(preferredSeasonIndex)
                                delay(100)
                                firstSeasonFocus.requestFocus()
                            }
                            onContentFocused()
                        }
                        true
                    }, onClick = onBack) { Text("Back") }
                    Spacer(Modifier.height(8.dp))
                }
            },
            top = {
                VideoFolderTopPane(
                    player = null,
                    item = current?.let {
                        DetailHeaderFallback(it.title, it.year.toString(), "", it.certification, it.tagline)
                    },
                    ribbon = null,
                    placeholder = "TV SHOW",
                    graph = graph,
                    federatedId = library.federatedId,
                    sourceOverride = representativeSource,
                    seasonDisplayMode = library.seasonDisplayMode
                )
            },
            metadata = {
                MovieMetadataPanel(MovieLibrarySnapshot(
                    mediaId = show.id,
                    defaultMediaId = show.id,
                    displayMediaId = show.id,
                    title = current?.title.orEmpty(),
                    year = current?.year?.toString().orEmpty(),
                    certification = current?.certification.orEmpty(),
                    tagline = current?.tagline.orEmpty(),
                    overview = current?.overview.orEmpty(),
                    genres = current?.genres.orEmpty(),
                    directors = current?.directors.orEmpty(),
                    cast = current?.cast.orEmpty(),
                    starredActors = current?.starredActors.orEmpty(),
                    writers = current?.writers.orEmpty(),
                    mediaTech = null,
                    ratingText = current?.rating?.takeIf { it > 0.0 }?.let { "${"%.1f".format(it)}/10" }.orEmpty(),
                    metaLine = listOfNotNull(current?.year?.toString(), current?.certification?.takeIf { it.isNotBlank() }, current?.genres?.take(3)?.joinToString(" / ")?.takeIf { it.isNotBlank() }).joinToString("  •  "),
                    artUrl = current?.artUrl,
                    posterUrl = current?.posterUrl,
                    versions = emptyList(),
                    folderRanked = current?.let { ShowFolderRank(it.title, 0.0, 0) },
                    movieSetContext = null
                ), firstMetadataFocus, scope, onFilter)
                Spacer(Modifier.height(12.dp))
                ShowMetadataPanel(current, graph, library.federatedId)
                error?.let { Text(it, color = Color(0xFFF7D774), style = MaterialTheme.typography.bodyMedium) }
            },
            actors = {
                current?.let {
                    CastCreditsLive(it.cast, it.starredActors, it.writers, graph, library.federatedId, onFilter, onActorPpkey) { }
                }
            },
            rail = {
                SeasonsTvRail(seasons, firstSeasonFocus, focusedSeasonId, scope, onContentFocused, show.episodeCount) { season ->
                    onOpenSeason(season.id, true, seasons)
                }
            }
        )
    }
}
