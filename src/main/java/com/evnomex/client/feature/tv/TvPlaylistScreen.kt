/*
 * Loads the user's playlist once through the playlist repository and shows it as up to three
 * horizontal rows of tiles, one for each kind of entry. TvPlaylistScreen keeps the loaded response
 * or the error text in local state and picks one of three views: a message, a loading view or the
 * rows. Each row is drawn by TvPlaylistRow, which sets up the first tile's focus. A tile click
 * finds the entry's library with playlistLibrary and calls the matching callback only when a
 * library is found. contentFocus goes to the first tile of the first non-empty row, and Left from
 * any row's first tile moves focus to sidebarFocus.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.PlaylistEpisodeItem
import com.evnomex.client.core.model.PlaylistMovieItem
import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.model.PlaylistShowItem
import com.evnomex.client.core.model.VideoItemSource
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph

/**
 * The user's playlist (GET playlists/me) as rows of movies, shows and episodes. A movie opens its
 * detail, a show opens through the caller, an episode starts playing.
 */
@Composable
internal fun TvPlaylistScreen(
    graph: AppGraph,
    libraries: List<FederatedLibrary>,
    contentFocus: FocusRequester,
    sidebarFocus: FocusRequester,
    onOpenMovie: (FederatedLibrary, PlaylistMovieItem) -> Unit,
    onOpenShow: (FederatedLibrary, PlaylistShowItem) -> Unit,
    onPlayEpisode: (FederatedLibrary, PlaylistEpisodeItem) -> Unit,
    onContentFocus: () -> Unit,
) {
    // Null while loading. It stays null on failure, when error is set instead. Both values live
    // only while the screen is composed, so leaving and coming back fetches the playlist again.
    var playlist by remember { mutableStateOf<PlaylistResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch runs once each time the screen enters composition. There is no
    // retry: a failed load keeps its error text until the screen leaves and re-enters composition.
    LaunchedEffect(Unit) {
        when (val result = graph.playlistRepository.get()) {
            is Outcome.Ok -> playlist = result.value
            is Outcome.Err -> error = errorText(result.error)
        }
    }

    Column(Modifier.fillMaxSize().padding(start = 22.dp, top = 17.dp, end = 26.dp)) {
        Text("재생목록", color = TvText, fontWeight = FontWeight.Bold, fontSize = 23.sp)
        Text(
            "담아 둔 영화, 쇼, 에피소드",
            color = TvMuted,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
        )
        // Copied to a local because a delegated var can't be smart-cast. The branches below rely
        // on current being non-null once the loading check has passed, and error!! is needed for
        // the same reason.
        val current = playlist
        // Order matters. An error wins over everything, then the loading view, then the all-empty
        // message. Rows are drawn only when at least one of the three lists has entries.
        when {
            error != null -> TvMessage(error!!)
            current == null -> TvLoading()
            current.movies.isEmpty() && current.shows.isEmpty() && current.episodes.isEmpty() ->
                TvMessage("재생목록이 비어 있습니다.")
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The first tile of the first non-empty row takes the screen's initial focus.
                if (current.movies.isNotEmpty()) {
                    // Fixed item keys keep each row's slot, and the state remembered inside it,
                    // stable when rows above it appear or vanish.
                    item(key = "movies") {
                        // Keys are prefixed by kind, but they must still be unique within the row,
                        // because LazyRow rejects duplicate keys. The movies row always takes
                        // contentFocus when it exists, because it comes first. An available movie
                        // with no year gets a null subtitle.
                        TvPlaylistRow("영화", current.movies, { "movie:${it.itemId}" }, contentFocus, sidebarFocus) { item, modifier ->
                            CinemaPosterTile(
                                title = item.title,
                                subtitle = if (item.available) item.year?.toString() else "사용할 수 없음",
                                imageUrl = graph.imageUrl(item.source?.routingId(), item.thumbUrl),
                                imageAspectRatio = 2f / 3f,
                                width = 132.dp,
                                modifier = modifier,
                                onFocused = onContentFocus,
                                onClick = {
                                    playlistLibrary(libraries, item.libraryViewId, item.source)?.let { onOpenMovie(it, item) }
                                },
                            )
                        }
                    }
                }
                if (current.shows.isNotEmpty()) {
                    item(key = "shows") {
                        // The shows row gets contentFocus only when there is no movies row above
                        // it. Otherwise null leaves its first tile with only the Left-to-sidebar
                        // rule.
                        val focus = if (current.movies.isEmpty()) contentFocus else null
                        // An available show uses its season title, else a label built from the
                        // season number, else null. For example, seasonTitle null with
                        // seasonNumber 2 gives the label built from 2.
                        TvPlaylistRow("쇼", current.shows, { "show:${it.itemId}" }, focus, sidebarFocus) { item, modifier ->
                            CinemaPosterTile(
                                title = item.showTitle,
                                subtitle = if (item.available) item.seasonTitle ?: item.seasonNumber?.let { "시즌 $it" } else "사용할 수 없음",
                                imageUrl = graph.imageUrl(item.source?.routingId(), item.showThumbUrl),
                                imageAspectRatio = 2f / 3f,
                                width = 132.dp,
                                modifier = modifier,
                                onFocused = onContentFocus,
                                onClick = {
                                    playlistLibrary(libraries, item.libraryViewId, item.source)?.let { onOpenShow(it, item) }
                                },
                            )
                        }
                    }
                }
                if (current.episodes.isNotEmpty()) {
                    item(key = "episodes") {
                        // Episodes take contentFocus only when both rows above are absent.
                        val focus = if (current.movies.isEmpty() && current.shows.isEmpty()) contentFocus else null
                        TvPlaylistRow("에피소드", current.episodes, { "episode:${it.itemId}" }, focus, sidebarFocus) { item, modifier ->
                            val number = if (item.seasonNumber != null && item.episodeNumber != null) "${item.seasonNumber}x${item.episodeNumber}" else null
                            // A blank title falls back to a label with the episode number, or with
                            // nothing after it when that number is null too. The subtitle joins
                            // the non-null show title and number with a dot, for example "Show ·
                            // 2x5", and becomes an empty string when both are null. Episode tiles
                            // are wider and 16:9, unlike the 2:3 posters.
                            CinemaPosterTile(
                                title = item.title.ifBlank { "에피소드 ${item.episodeNumber ?: ""}" },
                                subtitle = if (item.available) listOfNotNull(item.showTitle, number).joinToString(" · ") else "사용할 수 없음",
                                imageUrl = graph.imageUrl(item.source?.routingId(), item.thumbUrl),
                                imageAspectRatio = 16f / 9f,
                                width = 200.dp,
                                modifier = modifier,
                                onFocused = onContentFocus,
                                onClick = {
                                    playlistLibrary(libraries, item.libraryViewId, item.source)?.let { onPlayEpisode(it, item) }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A titled horizontal row; Left from its first tile goes to the sidebar. */
@Composable
private fun <T> TvPlaylistRow(
    title: String,
    items: List<T>,
    key: (T) -> Any,
    firstFocus: FocusRequester?,
    sidebarFocus: FocusRequester,
    tile: @Composable (T, Modifier) -> Unit,
) {
    Column {
        TvSectionTitle(title)
        // Each row keeps its own list state, which is also passed to tvRowWheelScroll.
        val listState = rememberLazyListState()
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxWidth().tvRowWheelScroll(listState),
            contentPadding = PaddingValues(6.dp, 5.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The caller's key function is applied to each item. Only index 0 gets extra
            // modifiers, so the first tile alone can hold firstFocus and send Left to the sidebar;
            // the other tiles keep their default focus moves.
            itemsIndexed(items, key = { _, item -> key(item) }) { index, item ->
                tile(
                    item,
                    Modifier.thenIf(index == 0 && firstFocus != null) { Modifier.focusRequester(firstFocus!!) }
                        .thenIf(index == 0) { Modifier.focusProperties { left = sidebarFocus } },
                )
            }
        }
    }
}

/**
 * The entry's library: same view id, and the same server when the entry comes from a remote one.
 * Null (the click does nothing) when no loaded library matches.
 */
private fun playlistLibrary(libraries: List<FederatedLibrary>, libraryViewId: Long, source: VideoItemSource?): FederatedLibrary? {
    // Null for entries with no source, and then any library with the same view id matches.
    val federatedId = source?.routingId()
    // The first match in list order wins. For example, an entry with view id 3 from a server with
    // routing id r matches only a library with view id 3 and federatedId r. With no source, the
    // first library with view id 3 is taken even if several servers have one.
    return libraries.firstOrNull {
        it.libraryViewId == libraryViewId && (federatedId == null || it.federatedId == federatedId)
    }
}
