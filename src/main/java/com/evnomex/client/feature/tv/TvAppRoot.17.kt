package com.evnomex.client.feature.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.PlaylistEpisodeItem
import com.evnomex.client.core.model.PlaylistMovieItem
import com.evnomex.client.core.model.PlaylistShowItem
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.playback.VideoPresentation
import com.evnomex.client.core.playback.VideoQueueItem
import com.evnomex.client.core.playback.VideoSessionRequest
import com.evnomex.client.di.AppGraph
import com.evnomex.client.feature.playback.PlaybackScreen

private fun startMovie(
    graph: AppGraph,
    library: FederatedLibrary,
    movie: Movie,
    detail: MovieDetail,
    selectedVersion: PlaybackVersionOption? = null,
) {
    val parts = detail.parts
    // Part choice falls back in order: the chosen version, the first part in the detail, the
    // movie's primary part, then 0L.
    val partId = selectedVersion?.partId ?: parts.firstOrNull()?.partId ?: movie.primaryPartId ?: 0L
    // The queue is cleared first so that only this movie's parts remain, and the part-switch
    // handlers in the overlay read them.
    graph.videoPlaybackQueue.clear()
    graph.videoPlaybackQueue.setMovieParts(movie.id, movie.title, movie.viewItemId, parts)
    // Audio is paused before the video session starts.
    graph.audioPlaybackManager.pause()
    // manualPartSelection is true only when a version was picked explicitly.
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId,
            movie.title,
            movie.id,
            federatedId = library.federatedId,
            libraryViewId = movie.libraryViewId ?: library.libraryViewId,
            viewItemId = movie.viewItemId ?: detail.viewItemId,
            manualPartSelection = selectedVersion != null,
            selectedAudioLang = selectedVersion?.dubbedLanguage,
        ),
    )
}

private fun startEpisode(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    seasonId: Long,
    episode: Episode,
    episodes: List<Episode>,
    selectedVersion: PlaybackVersionOption? = null,
) {
    graph.videoPlaybackQueue.clear()
    graph.videoPlaybackQueue.setEpisodes(episodes)
    graph.audioPlaybackManager.pause()
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId = selectedVersion?.partId ?: episode.partId ?: 0L,
            title = episode.title ?: "에피소드 ${episode.episodeNumber ?: ""}",
            itemId = episode.id,
            federatedId = library.federatedId,
            libraryViewId = episode.libraryViewId ?: library.libraryViewId,
            viewItemId = episode.viewItemId,
            manualPartSelection = selectedVersion != null,
            selectedAudioLang = selectedVersion?.dubbedLanguage,
            showId = show.id,
            seasonId = seasonId,
        ),
    )
}

/**
 * The queue is cleared and never refilled here, so the overlay offers no episode or part
 * navigation for this session. This is the only start path that passes a resume position.
 */
private fun startContinueWatching(graph: AppGraph, item: ContinueWatchingItem) {
    graph.videoPlaybackQueue.clear()
    graph.audioPlaybackManager.pause()
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId = item.partId,
            title = item.displayTitle,
            itemId = item.metadataItemId,
            startMs = item.positionMs,
            federatedId = item.federatedId,
            libraryViewId = item.libraryViewId,
            viewItemId = item.viewItemId,
            showId = item.showId,
            seasonId = item.seasonId,
        ),
    )
}

private fun startPlaylistEpisode(graph: AppGraph, library: FederatedLibrary, item: PlaylistEpisodeItem) {
    graph.videoPlaybackQueue.clear()
    graph.audioPlaybackManager.pause()
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId = item.partId ?: 0L,
            title = item.title.takeIf(String::isNotBlank)
                ?: "에피소드 ${item.episodeNumber ?: ""}",
            itemId = item.metadataItemId,
            federatedId = item.source?.routingId(),
            libraryViewId = item.libraryViewId,
            viewItemId = item.viewItemId,
            showId = item.showId,
            seasonId = item.seasonId,
        ),
    )
}

@Composable
private fun TvPlaybackOverlay(graph: AppGraph) {
    val session by graph.videoSessionController.session.collectAsStateWithLifecycle()
    val queue by graph.videoPlaybackQueue.episodes.collectAsStateWithLifecycle()
    // Nothing is drawn while no session is active.
    val current = session ?: return
    // A null neighbour leaves the matching callback null, so the screen gets no handler for it.
    val next = graph.videoPlaybackQueue.next(current.itemId)
    val previous = graph.videoPlaybackQueue.previous(current.itemId)
    val nextPart = graph.videoPlaybackQueue.nextPart(current.partId)
    val previousPart = graph.videoPlaybackQueue.previousPart(current.partId)

    PlaybackScreen(
        current.partId,
        current.title,
        current.itemId,
        current.startMs,
        current.federatedId,
        current.libraryViewId,
        current.viewItemId,
        current.manualPartSelection,
        current.selectedAudioLang,
        current.startPaused,
        1,
        queue,
        { graph.videoSessionController.replace(current.forQueue(it)) },
        VideoPresentation.FULL,
        true,
        onClose = graph.videoSessionController::close,
        onNext = next?.let { { graph.videoSessionController.replace(current.forQueue(it)) } },
        onPrevious = previous?.let { { graph.videoSessionController.replace(current.forQueue(it)) } },
        onNextPart = nextPart?.let {
            { graph.videoSessionController.replace(current.copy(partId = it.partId, startMs = 0L)) }
        },
        onPreviousPart = previousPart?.let {
            { graph.videoSessionController.replace(current.copy(partId = it.partId, startMs = 0L)) }
        },
    )
}

/**
 * Library, federation, show and season fields carry over from the current session. Only per-item
 * fields change, and playback restarts at 0.
 */
private fun VideoSessionRequest.forQueue(item: VideoQueueItem): VideoSessionRequest =
    copy(
        partId = item.partId,
        title = item.title ?: "에피소드 ${item.episodeNumber ?: ""}",
        itemId = item.itemId,
        startMs = 0L,
        viewItemId = item.viewItemId,
    )

/**
 * Fields a playlist entry lacks are filled with null or an empty list.
 */
private fun PlaylistMovieItem.asMovie() = Movie(
    metadataItemId,
    title,
    year,
    thumbUrl,
    null,
    null,
    null,
    emptyList(),
    libraryViewId,
    viewItemId,
)

private fun PlaylistShowItem.asShow() = ShowSummary(
    id = showId,
    title = showTitle,
    thumbUrl = showThumbUrl,
    libraryViewId = libraryViewId,
    viewItemId = viewItemId,
)
