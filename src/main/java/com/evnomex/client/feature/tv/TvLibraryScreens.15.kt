package com.evnomex.client.feature.tv

import android.app.Activity
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackInfoDto
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.di.AppGraph
import com.evnomex.client.feature.playback.TvPlaybackDisplayModeCoordinator
import kotlinx.coroutines.launch

@Composable
fun TvMovieDetailScreen(
    movie: Movie,
    library: FederatedLibrary,
    graph: AppGraph,
    onPlay: (Movie, MovieDetail, PlaybackVersionOption?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<MovieDetail?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableStateOf<ProgressDto?>(null) }
    val showVersions = remember { mutableStateOf(false) }
    val versions = remember { mutableStateOf<List<PlaybackVersionOption>>(emptyList()) }
    val decidedPlaybackInfo = remember { mutableStateOf<PlaybackInfoDto?>(null) }
    val playlistItemId = remember { mutableStateOf<Long?>(null) }
    val playlistMessage = remember { mutableStateOf("") }
    val tvMain = remember { FocusRequester() }

    LaunchedEffect(movie.id) {
        loading.value = true
        error.value = null
        // Both calls share one runCatching, so if the detail request fails, progress is never
        // fetched.
        runCatching {
            detail.value = graph.catalogRepository.movieDetail(movie.id)
            progress.value = graph.catalogRepository.movieProgress(movie.id)
        }.onFailure { error.value = it.message }
        // Runs on success and on failure, so the spinner always clears.
        loading.value = false
    }

    // Keyed on both ids so the lookup runs again once detail arrives. It stops early when there is
    // no viewItemId, and a failed lookup leaves the item shown as not in the playlist.
    LaunchedEffect(detail.value?.id, detail.value?.viewItemId) {
        val current = detail.value ?: return@LaunchedEffect
        val viewItemId = current.viewItemId ?: return@LaunchedEffect
        playlistItemId.value = runCatching { graph.playlistRepository.findPlaylistItemId(viewItemId) }.getOrNull()
    }

    // Focus is requested only after detail loads, so it lands on the loaded content rather than
    // the placeholder built from movie.
    LaunchedEffect(detail.value?.id) {
        if (detail.value != null) {
            tvMain.requestFocus()
        }
    }

    // Read once per composition. The action lambdas below use this value, so play and version
    // selection do nothing until detail has loaded.
    val current = detail.value
    val playablePartId: Long? = decidedPlaybackInfo.value?.partId

    TvPosterPreviewDetail(
        item = current ?: movie.toPlaybackItem(library),
        onPlay = {
            val activity = context as? Activity
            if (activity != null) {
                // Only when the context is an Activity, and before onPlay is called.
                TvPlaybackDisplayModeCoordinator.preselect(activity, decidedPlaybackInfo.value)
            }
            if (current != null) onPlay(movie, current, null)
        },
        onPlaybackPart = {
            scope.launch {
                // A failed request opens the picker with an empty list rather than staying closed.
                versions.value = runCatching { graph.playbackRepository.movieVersions(movie.id, library.federatedId) }.getOrDefault(emptyList())
                showVersions.value = true
            }
        },
        onToggleWatched = {
            val partId = playablePartId
            if (partId != null && partId > 0L) {
                // A completed movie is marked unwatched, anything else watched.
                val markWatched = progress.value?.completed != true
                val item = ContinueWatchingItem(
                    itemId = movie.id,
                    type = "movie",
                    title = movie.title,
                    thumbUrl = movie.thumbUrl,
                    partId = partId,
                    libraryViewId = movie.libraryViewId ?: current?.libraryViewId ?: library.libraryViewId,
                    viewItemId = movie.viewItemId ?: current?.viewItemId,
                    positionMs = progress.value?.positionMs ?: 0L,
                    durationMs = progress.value?.durationMs,
                    percent = progress.value?.percent ?: 0.0,
                    federatedId = library.federatedId,
                )
                scope.launch {
                    // Progress is reloaded only after a successful write; a failure goes to the
                    // playlist message line.
                    runCatching { graph.progressRepository.setWatched(item, markWatched) }
                        .onSuccess { progress.value = graph.progressRepository.movieProgress(movie.id, partId) }
                        .onFailure { playlistMessage.value = it.message.orEmpty() }
                }
            } else {
                // Shown when there is no positive part id to mark.
                playlistMessage.value = "재생 가능한 버전을 찾지 못했습니다."
            }
        },
        onAddToPlaylist = {
            val targetViewId = movie.libraryViewId ?: library.libraryViewId
            scope.launch {
                runCatching {
                    val item = graph.playlistRepository.addMovie(movie.id, targetViewId, label = movie.title, serverId = library.federatedId, viewItemId = movie.viewItemId)
                    // A null result is treated as already in the list, and its id is then looked
                    // up by library view.
                    playlistItemId.value = item?.id ?: graph.playlistRepository.findPlaylistItemId(targetViewId)
                    playlistMessage.value = if (item != null) "내 목록에 추가됨" else "내 목록에 이미 있음"
                }.onFailure { playlistMessage.value = it.message ?: "내 목록 추가 실패" }
            }
        },
        loading = loading.value,
        error = error.value,
        inPlaylist = playlistItemId.value != null,
        playlistMessage = playlistMessage.value,
        playActionLabel = tvPlaybackActionLabel(decidedPlaybackInfo.value),
        progress = progress.value,
        firstActionFocus = tvMain,
    )

    if (showVersions.value) {
        TvPlaybackVersionPickerDialog(
            versions = versions.value,
            onDismiss = { showVersions.value = false },
            onSelect = { option ->
                Log.d("MaruPlaybackVersion", "movie select item=${movie.id} part=${option.partId} label=${tvPlaybackVersionLabel(option, false)}")
                showVersions.value = false
                if (current != null) onPlay(movie, current, option)
            },
        )
    }
}
