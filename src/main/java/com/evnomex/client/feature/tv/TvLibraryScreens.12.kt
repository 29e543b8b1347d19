package com.evnomex.client.feature.tv

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackInfoDto
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TvMovieDetailScreen(
    graph: AppGraph,
    library: FederatedLibrary,
    movie: Movie,
    onBack: () -> Unit,
    onContentFocused: () -> Unit,
    onPlay: (Movie, MovieDetail, PlaybackVersionOption) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit = { _, _, _, _ -> },
    onFilter: (String, String) -> Unit = { _, _ -> },
    onActorPpkey: (String, String) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    // These values are keyed on movie.id, so they reset when another movie is shown while the
    // screen stays composed.
    var detail by remember(movie.id) { mutableStateOf<MovieDetail?>(null) }
    var decidedBadgeSource by remember(movie.id) { mutableStateOf<PlaybackSource?>(null) }
    var decidedPlaybackInfo by remember(movie.id) { mutableStateOf<PlaybackInfoDto?>(null) }
    var error by remember(movie.id) { mutableStateOf<String?>(null) }
    var playlistMessage by remember { mutableStateOf<String?>(null) }
    var progress by remember(movie.id) { mutableStateOf<ProgressDto?>(null) }
    var playlistItemId by remember(movie.id) { mutableStateOf<Long?>(null) }
    var versions by remember(movie.id) { mutableStateOf<List<PlaybackVersionOption>>(emptyList()) }
    var showVersions by remember(movie.id) { mutableStateOf(false) }
    var playbackWasActive by remember(movie.id) { mutableStateOf(false) }
    val playbackSession by graph.videoSessionController.session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val playFocusRequester = remember { FocusRequester() }
    val detailScrollState = rememberScrollState()
    val current = detail

    LaunchedEffect(movie.id) {
        val result = graph.movieRepository.detail(
            libraryId = library.libraryId,
            movieId = movie.id,
            source = library.federatedId,
        )
        when (result) {
            is Outcome.Ok -> {
                detail = result.value
                Log.d(
                    "MaruDetailMedia",
                    "movie=${movie.id} " +
                        "listSources=${movie.sources.joinToString { "${it.partId}:${it.resolution}:${it.normalizedResolutionClass}" }} " +
                        "detailParts=${result.value.parts.joinToString { "${it.partId}:${it.resolution}:${it.normalizedResolutionClass}" }}",
                )
            }
            is Outcome.Err -> error = result.error.errorText()
        }
    }
    // A view id on the movie takes precedence over the library's.
    LaunchedEffect(movie.id, library.federatedId, movie.libraryViewId, library.libraryViewId) {
        val result = graph.progressRepository.progress(
            movieId = movie.id,
            source = library.federatedId,
            libraryViewId = movie.libraryViewId ?: library.libraryViewId,
        )
        // Any error yields null progress: the bar is hidden and the button reads "Play".
        progress = (result as? Outcome.Ok)?.value
    }
    LaunchedEffect(movie.id, library.federatedId) {
        // A remote library matches the entry whose source routes to this federatedId. A local
        // library only matches entries without a source. Any error leaves the item treated as not
        // in a playlist.
        playlistItemId = when (val result = graph.playlistRepository.get()) {
            is Outcome.Ok -> result.value.movies?.firstOrNull { item ->
                item.metadataItemId == movie.id &&
                    if (library.remote) item.source?.routingId() == library.federatedId else item.source?.routingId() == null
            }?.itemId
            is Outcome.Err -> null
        }
    }
    // Reloaded when any routing or view id changes, so the Versions button reflects the current
    // view.
    LaunchedEffect(movie.id, library.federatedId, movie.libraryViewId, movie.viewItemId) {
        versions = loadTvPlaybackVersions(
            graph = graph,
            movieId = movie.id,
            libraryViewId = movie.libraryViewId ?: library.libraryViewId,
            viewItemId = movie.viewItemId,
            routingSource = library.federatedId,
        )
    }
    // Reload progress once a playback session has ended.
    LaunchedEffect(playbackSession) {
        // The flag makes only a non-null to null transition reload progress. The initial null
        // session on entry does not trigger a second fetch. The flag is keyed on movie.id, so
        // switching movies clears it.
        if (playbackSession != null) {
            playbackWasActive = true
        } else if (playbackWasActive) {
            playbackWasActive = false
            val result = graph.progressRepository.progress(
                movieId = movie.id,
                source = library.federatedId,
                libraryViewId = movie.libraryViewId ?: library.libraryViewId,
            )
            progress = (result as? Outcome.Ok)?.value
        }
    }
    // Runs when the detail first arrives. The Play button only exists once current is non-null, so
    // the short delay gives it a frame to attach playFocusRequester before focus is requested. The
    // scroll reset keeps the top of the page in view.
    LaunchedEffect(current) {
        if (current != null) {
            detailScrollState.scrollTo(0)
            delay(120)
            playFocusRequester.requestFocus()
            onContentFocused()
        }
    }
    // Previews the playback decision only to choose a badge. primaryPartId from the list item wins
    // over the detail's first part. With no part at all, no badge is decided.
    LaunchedEffect(movie.id, current) {
        val loaded = current ?: return@LaunchedEffect
        val targetPartId = movie.primaryPartId ?: loaded.parts.firstOrNull()?.partId ?: return@LaunchedEffect
        // A profile exists only when the session is Authenticated; otherwise no audio or subtitle
        // language is sent.
        val profile = (graph.sessionManager.state.value as? SessionState.Authenticated)?.profile
        val result = graph.preparePlaybackUseCase.previewDecision(
            partId = targetPartId,
            metadataItemId = movie.id,
            source = library.federatedId,
            libraryViewId = movie.libraryViewId ?: loaded.libraryViewId ?: library.libraryViewId,
            viewItemId = movie.viewItemId ?: loaded.viewItemId,
            audioLang = profile?.prefAudioLang,
            subtitleLang = profile?.prefSubtitleLang,
        )
        if (result is Outcome.Ok) {
            // List sources and detail parts are merged so the decided badge can match a source
            // from either.
            val sources = movie.sources + loaded.orEmptyPartsAsSources()
            val badgeSource = result.value.decisionBadgeSource(sources)
            // Both values are set only on Ok. On Err, the metadata line falls back to the first
            // detail part's badge.
            decidedPlaybackInfo = result.value.playbackInfo
            decidedBadgeSource = badgeSource
        }
    }
    // TvDetailBringIntoViewSpec governs how focused children scroll into view inside the detail
    // column.
    CompositionLocalProvider(LocalBringIntoViewSpec provides TvDetailBringIntoViewSpec) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(42.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back is placed before the title in the row.
                androidx.compose.material3.TextButton(onClick = onBack) { Text("Back") }
                Spacer(Modifier.width(12.dp))
                Text(
                    text = movie.title,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Shows the load error when there is one, otherwise a loading text. The error text is
            // drawn in the error colour.
            if (current == null) {
                Text(
                    text = error ?: "Loading...",
                    color = if (error == null) Color.White else Color(0xFFFFB4AB),
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(detailScrollState),
                    horizontalArrangement = Arrangement.spacedBy(30.dp),
                ) {
                    TvPoster(movie = movie, modifier = Modifier.size(width = 220.dp, height = 330.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(
                            text = buildString {
                                append(current.year ?: movie.year ?: "")
                                current.durationMs?.let { append("  |  ${formatDuration(it)}") }
                                // let returns the builder, which is never null, so the elvis
                                // branch runs only when no non-blank media badge exists. It then
                                // uses the decided badge source, or else the first part. If both
                                // years are null, the line starts with the separator.
                                current.mediaBadges.firstOrNull { it.isNotBlank() }?.let {
                                    append("  |  $it")
                                } ?: (decidedBadgeSource ?: current.orEmptyPartsAsSources().firstOrNull())?.let {
                                    append("  |  ${it.sourceVideoBadge()}")
                                }
                            },
                            color = Color(0xFFC8C8C8),
                        )
                        // Hidden when progress is null or 0. For example, 45 percent draws the bar
                        // at 0.45.
                        current.progressPercent(progress)?.takeIf { it > 0 }?.let { pct ->
                            LinearProgressIndicator(
                                progress = { pct / 100f },
                                modifier = Modifier
                                    .width(360.dp)
                                    .height(4.dp),
                                color = Color(0xFFFF2D3D),
                                trackColor = Color(0xFF555555),
                            )
                        }
                        Text(
                            text = current.overview?.takeIf { it.isNotBlank() } ?: "No summary available.",
                            color = Color(0xFFE7E7E7),
                            maxLines = 5,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            androidx.compose.material3.Button(
                                onClick = {
                                    onPlay(
                                        movie,
                                        current,
                                        selectPlayableTvPlaybackVersion(movie, current, versions),
                                    )
                                },
                                modifier = Modifier
                                    .focusRequester(playFocusRequester)
                                    .onFocusChanged { if (it.hasFocus) onContentFocused() }
                                    .focusable(),
                            ) { Text(if (current.progressPercent(progress) in 1..94) "Resume" else "Play") }
                            androidx.compose.material3.Button(
                                onClick = {
                                    scope.launch {
                                        // On success the returned item id flips the label to "In
                                        // playlist" and enables Download. On failure the error
                                        // text is shown.
                                        when (val result = graph.playlistRepository.addMovie(movie.id, library.federatedId)) {
                                            is Outcome.Ok -> playlistItemId = result.value
                                            is Outcome.Err -> playlistMessage = result.error.errorText()
                                        }
                                    }
                                },
                            ) { Text(if (playlistItemId == null) "Add to playlist" else "In playlist") }
                            // Downloads go by playlist item id, not by movie id. Without an id,
                            // only the hint message is shown.
                            androidx.compose.material3.Button(
                                onClick = {
                                    val id = playlistItemId
                                    if (id == null) {
                                        playlistMessage = "Add this item to a playlist first."
                                    } else {
                                        // The launch uses the composition scope, so it is
                                        // cancelled if this screen leaves composition.
                                        scope.launch { downloadBlockingText(context, graph, id) }
                                    }
                                },
                            ) { Text("Download") }
                        }
                        // The Versions entry appears only when at least one version loaded.
                        if (versions.isNotEmpty()) {
                            androidx.compose.material3.Button(onClick = { showVersions = true }) {
                                Text("Versions")
                            }
                        }
                        if (playlistMessage != null) {
                            Text(playlistMessage.orEmpty(), color = Color(0xFFFFB4AB))
                        }
                        current.intel?.let { intel ->
                            TvIntelRow(
                                intel = intel,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                        current.studios?.takeIf { it.isNotBlank() }?.let {
                            Text("Studios: $it", color = Color(0xFFE7E7E7))
                        }
                        current.collectionName?.takeIf { it.isNotBlank() }?.let {
                            Text("Collections: $it", color = Color(0xFFE7E7E7))
                        }
                        // Only a null genreTags falls back to genres; an empty list does not.
                        // actorTags is used unless it is empty, in which case actor names are
                        // used.
                        val genreTags = (current.genreTags ?: current.genres).filter { it.isNotBlank() }
                        val actors = current.actorTags.ifEmpty { current.actors.map { it.name } }.filter { it.isNotBlank() }
                        val hasChips = genreTags.isNotEmpty() || current.countryTags.isNotEmpty() || current.moodTags.isNotEmpty() ||
                            current.decadeTags.isNotEmpty() || current.formatTags.isNotEmpty() ||
                            current.studios.hasChipValues() || actors.isNotEmpty()
                        if (hasChips) {
                            androidx.compose.foundation.lazy.LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Chip order and caps: 8 genres, 5 countries, 5 moods, 3 decades,
                                // 5 formats, 4 studios, 6 actors. Each chip is focusable so the
                                // remote can reach it.
                                items(genreTags.take(8)) { genre ->
                                    AssistChip(
                                        onClick = { onFilter("genre", genre) },
                                        label = { Text(genre) },
                                        modifier = Modifier.focusable(),
                                    )
                                }
                                items(current.countryTags.take(5)) { country ->
                                    AssistChip(
                                        onClick = { onFilter("country", country) },
                                        label = { Text(country) },
                                        modifier = Modifier.focusable(),
                                    )
                                }
                                items(current.moodTags.take(5)) { mood ->
                                    AssistChip(
                                        onClick = { onFilter("mood", mood) },
                                        label = { Text(mood) },
                                        modifier = Modifier.focusable(),
                                    )
                                }
                                items(current.decadeTags.take(3)) { decade ->
                                    AssistChip(
                                        onClick = { onFilter("decade", decade) },
                                        label = { Text(decade) },
                                        modifier = Modifier.focusable(),
                                    )
                                }
                                items(current.formatTags.take(5)) { format ->
                                    AssistChip(
                                        onClick = { onFilter("format", format) },
                                        label = { Text(format) },
                                        modifier = Modifier.focusable(),
                                    )
                                }
                                // A studios string is split on comma, pipe or semicolon and
                                // trimmed, dropping empty pieces. For example, "A, B|;C" gives A,
                                // B and C.
                                val studios = current.studios?.split(',', '|', ';')?.mapNotNull { value ->
                                    value.trim().takeIf { it.isNotEmpty() }
                                }.orEmpty()
                                items(studios.take(4)) { studio ->
                                    AssistChip(
                                        onClick = { onFilter("studio", studio) },
                                        label = { Text(studio) },
                                        modifier = Modifier.focusable(),
                                    )
                                }
                                // Actors go to onActorPpkey with the "actor" role rather than to
                                // onFilter.
                                items(actors.take(6)) { actor ->
                                    AssistChip(
                                        onClick = { onActorPpkey(actor, "actor") },
                                        label = { Text(actor) },
                                        modifier = Modifier.focusable(),
                                    )
                                }
                            }
                        }
                        // "Director" for exactly one name, "Directors" otherwise. The row is
                        // skipped when the list is empty.
                        current.directors.takeIf { it.isNotEmpty() }?.let { directors ->
                            ExpandableTvPeopleRow(
                                title = "Director${if (directors.size == 1) "" else "s"}",
                                names = directors,
                                onClick = { onActorPpkey(it, "director") },
                            )
                        }
                        current.creators.takeIf { it.isNotEmpty() }?.let { creators ->
                            ExpandableTvPeopleRow(
                                title = "Creator${if (creators.size == 1) "" else "s"}",
                                names = creators,
                                onClick = { onActorPpkey(it, "creator") },
                            )
                        }
                        TvCastThumbnailRow(current.actors, onActorPpkey)
                        current.parts.selectedAudioLabel()?.let {
                            Text("Audio: $it", color = Color(0xFFE7E7E7))
                        }
                    }
                }
            }
        }
    }
    // The dialog is composed outside the scrolled column. A selection closes it and plays that
    // version, and it does nothing if the detail is gone.
    if (showVersions) {
        TvPlaybackVersionDialog(
            versions = versions,
            false,
            onSelect = { option ->
                showVersions = false
                current?.let { onPlay(movie, it, option) }
            },
            onDismiss = { showVersions = false },
        )
    }
}
