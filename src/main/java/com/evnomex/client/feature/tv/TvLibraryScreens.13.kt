package com.evnomex.client.feature.tv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackInfoDto
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.playback.VideoSessionRequest
import kotlinx.coroutines.CoroutineScope

// State accessors for the movie detail screen.

private var MutableState<MovieDetail?>.detail: MovieDetail?
    get() = value
    set(value) { this.value = value }

/**
 * Each accessor reads and writes the holder's value directly. A read during composition therefore
 * subscribes to the state, and a write schedules recomposition, exactly as using value would.
 */
private var MutableState<PlaybackSource?>.decidedBadgeSource: PlaybackSource?
    get() = value
    set(value) { this.value = value }

private var MutableState<PlaybackInfoDto?>.decidedPlaybackInfo: PlaybackInfoDto?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.error: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.playlistMessage: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<ProgressDto?>.progress: ProgressDto?
    get() = value
    set(value) { this.value = value }

private var MutableState<Long?>.playlistItemId: Long?
    get() = value
    set(value) { this.value = value }

private var MutableState<List<PlaybackVersionOption>?>.versions: List<PlaybackVersionOption>?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showVersions: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.playbackWasActive: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * This accessor is read-only because a State exposes no setter, so the playback session cannot be
 * changed through it.
 */
private val State<VideoSessionRequest?>.playbackSession: VideoSessionRequest?
    get() = value

// Lays the movie detail content over a cinematic backdrop; the backdrop image falls back
// to the movie's art when the detail has not been loaded or has no art.
@Composable
internal fun tvMovieDetailScreenContent(
    graph: com.evnomex.client.di.AppGraph,
    library: FederatedLibrary,
    current: com.evnomex.client.core.model.MovieDetail?,
    movie: Movie,
    detailScrollState: ScrollState,
    errorState: MutableState<String?>,
    onBack: () -> Unit,
    decidedBadgeSourceState: MutableState<PlaybackSource?>,
    progressState: MutableState<com.evnomex.client.core.model.ProgressDto?>,
    versionsState: MutableState<List<PlaybackVersionOption>?>,
    playFocusRequester: FocusRequester,
    scope: CoroutineScope,
    showVersionsState: MutableState<Boolean>,
    context: android.content.Context,
    decidedPlaybackInfoState: MutableState<com.evnomex.client.core.model.PlaybackInfoDto?>,
    onPlay: (Long?, Long?, Long?) -> Unit,
    playlistItemIdState: MutableState<Long?>,
    playlistMessageState: MutableState<String?>,
    onFilter: (String, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    onOpenMedia: (String, String, String, String?) -> Unit,
) {
    // If both current?.artUrl and movie.artUrl are null, imageUrl receives null.
    CinematicBackground(
        imageUrl = imageUrl(graph, library.federatedId, current?.artUrl ?: movie.artUrl),
    ) {
        // The state holders are passed as the same MutableState objects, not copies, so writes
        // made inside the backdrop update the caller's state and recompose it. backdropScope hands
        // over the receiver of the CinematicBackground content lambda.
        tvMovieDetailBackdrop(
            current = current,
            detailScrollState = detailScrollState,
            errorState = errorState,
            onBack = onBack,
            movie = movie,
            decidedBadgeSourceState = decidedBadgeSourceState,
            progressState = progressState,
            versionsState = versionsState,
            playFocusRequester = playFocusRequester,
            scope = scope,
            graph = graph,
            library = library,
            showVersionsState = showVersionsState,
            context = context,
            decidedPlaybackInfoState = decidedPlaybackInfoState,
            onPlay = onPlay,
            playlistItemIdState = playlistItemIdState,
            playlistMessageState = playlistMessageState,
            onFilter = onFilter,
            onActorPpkey = onActorPpkey,
            onOpenMedia = onOpenMedia,
            backdropScope = this,
        )
    }
}
