/*
 * Shows the TV home screen: it loads server-built home sections and a continue-watching list, then
 * draws them as a vertical list of horizontal poster rows. Two state flags gate the view, so the
 * loading indicator stays up until both fetches finish. A session flow from the video controller
 * triggers a delayed refresh of continue-watching after playback ends. Exactly one tile gets the
 * initial focus requester, and every tile sends left-key focus to the sidebar. A click on a
 * section tile goes through openHomeItem, which resolves a library and builds a Movie or
 * ShowSummary for the caller's callbacks.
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
import androidx.compose.foundation.lazy.items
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.HomeSection
import com.evnomex.client.core.model.HomeSectionItem
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.delay

/**
 * Callers pass in both focus requesters and all navigation callbacks, so this screen holds no
 * navigation state of its own; onNoContent lets the host react when nothing can be shown.
 */
@Composable
fun TvHomeScreen(
    graph: AppGraph,
    libraries: List<FederatedLibrary>,
    initialFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    onContentFocused: () -> Unit,
    onNoContent: () -> Unit,
    onPlay: (ContinueWatchingItem) -> Unit,
    onOpenMovie: (FederatedLibrary, Movie) -> Unit,
    onOpenShow: (FederatedLibrary, ShowSummary) -> Unit
) {
    // Holds only sections that have items, because the load step filters out empty ones.
    var sections by remember { mutableStateOf<List<HomeSection>>(emptyList()) }
    var continueWatching by remember { mutableStateOf<List<ContinueWatchingItem>>(emptyList()) }
    var sectionsLoading by remember { mutableStateOf(true) }
    var continueLoading by remember { mutableStateOf(true) }
    // Only the sections fetch sets this; a continue-watching failure just yields an empty list.
    var error by remember { mutableStateOf<String?>(null) }
    val activeVideo by graph.videoSessionController.session.collectAsStateWithLifecycle()
    // Remembers the previous session key, so the effect below can tell a session ending (some key
    // to null) from no session at all.
    var observedVideo by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the continue-watching effect keyed on it; starting at 0 means the
    // first load skips the delay.
    var reload by remember { mutableStateOf(0) }
    // Keyed on Unit, so sections load once while this composable stays in composition; the loading
    // flag clears on success and failure alike.
    LaunchedEffect(Unit) {
        when (val result = graph.homeSectionsRepository.sectionsFederated()) {
            is Outcome.Ok -> sections = result.value.filter { it.items.isNotEmpty() }
            is Outcome.Err -> error = errorText(result.error)
        }
        sectionsLoading = false
    }
    LaunchedEffect(reload) {
        // Give the server a moment to record progress before reloading
        if (reload > 0) delay(750)
        // Asks for at most 20 entries. continueLoading is never set back to true, so a reload
        // replaces the row in place without showing the loading view.
        continueWatching = when (val result = graph.progressRepository.continueWatchingFederated(20)) {
            is Outcome.Ok -> result.value
            is Outcome.Err -> emptyList()
        }
        continueLoading = false
    }
    // Reload "continue watching" once an active video session ends
    LaunchedEffect(activeVideo?.key) {
        // Example: key "a" then null means observedVideo is "a" and current is null, so reload
        // goes from 0 to 1. Going from "a" to "b", or starting at null, triggers no reload.
        val current = activeVideo?.key
        if (current == null && observedVideo != null) reload++
        observedVideo = current
    }
    // Because empty sections were already filtered out, the all check is true only when the list
    // is empty (all on an empty list is true). So this fires once both loads finish with nothing
    // to show, including the sections-error case.
    LaunchedEffect(sectionsLoading, continueLoading, sections, continueWatching, error) {
        if (!sectionsLoading && !continueLoading && sections.all { it.items.isEmpty() } && continueWatching.isEmpty()) onNoContent()
    }

    CinematicBackground {
        Column(Modifier.fillMaxSize().padding(start = 22.dp, top = 17.dp, end = 26.dp)) {
            Text("홈", color = tvText, fontWeight = FontWeight.Bold, fontSize = 23.sp)
            Text(
                "서버가 구성한 홈",
                color = tvMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 12.dp)
            )
            when {
                // Both fetches must finish before any content or message appears.
                sectionsLoading || continueLoading -> TvLoading()
                // A sections error is shown only when nothing else loaded; if continue-watching
                // has entries, the error is hidden and those entries are shown instead.
                error != null && continueWatching.isEmpty() && sections.isEmpty() -> TvMessage(error!!)
                continueWatching.isEmpty() && sections.isEmpty() -> TvMessage("홈에 표시할 항목이 없습니다.")
                else -> LazyColumn(
                    contentPadding = PaddingValues(bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    // The title and the row are separate lazy items with fixed keys, so they stay
                    // stable when the lists below change.
                    if (continueWatching.isNotEmpty()) item(key = "continue-title") { TvSectionTitle("이어보기") }
                    if (continueWatching.isNotEmpty()) {
                        item(key = "continue-row") {
                            LazyRow(
                                contentPadding = PaddingValues(6.dp, 5.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // LazyRow keys must be unique, so sourceKey must not repeat within
                                // continue-watching. The first entry found by indexOf takes the
                                // initial focus requester.
                                items(continueWatching, key = { it.sourceKey }) { item ->
                                    val index = continueWatching.indexOf(item)
                                    // Episodes are labelled season x episode, so season 2 episode
                                    // 5 reads "2x5". A percent of 45 becomes 0.45.
                                    CinemaPosterTile(
                                        title = item.displayTitle,
                                        subtitle = if (item.type == "episode" && item.seasonNumber != null && item.episodeNumber != null) "${item.seasonNumber}x${item.episodeNumber}" else null,
                                        imageUrl = graph.imageUrl(item.federatedId, item.thumbUrl ?: item.posterUrl),
                                        progress = item.percent / 100.0,
                                        imageAspectRatio = 16f / 9f,
                                        width = 200.dp,
                                        modifier = Modifier.thenIf(index == 0) { Modifier.focusRequester(initialFocusRequester) }
                                            .focusProperties { left = sidebarFocusRequester },
                                        onFocused = onContentFocused,
                                        onClick = { onPlay(item) }
                                    )
                                }
                            }
                        }
                    }
                    // Only the first tile of the first section claims initial focus, and only when
                    // continue-watching is empty, so at most one tile ever holds
                    // initialFocusRequester.
                    items(sections, key = { it.sourceKey }) { section ->
                        val index = sections.indexOf(section)
                        TvSectionTitle(section.title)
                        // Each section's lazy item keeps its own scroll state, which the
                        // wheel-scroll modifier uses to move that row.
                        val listState = rememberLazyListState()
                        LazyRow(
                            state = listState,
                            modifier = Modifier.fillMaxWidth().tvRowWheelScroll(listState),
                            contentPadding = PaddingValues(6.dp, 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Episodes prefer the thumbnail and fall back to the poster, while
                            // other types prefer the poster. These tiles are 2:3 at 132dp, unlike
                            // the 16:9, 200dp continue-watching tiles.
                            itemsIndexed(section.items, key = { _, item -> item.sourceKey }) { itemIndex, item ->
                                CinemaPosterTile(
                                    title = item.showTitle ?: item.title,
                                    subtitle = if (item.type == "episode" && item.seasonNumber != null && item.episodeNumber != null) "${item.seasonNumber}x${item.episodeNumber}" else item.subtitle,
                                    imageUrl = graph.imageUrl(item.federatedId, if (item.type == "episode") item.thumbUrl ?: item.posterUrl else item.posterUrl ?: item.thumbUrl),
                                    imageAspectRatio = 2f / 3f,
                                    width = 132.dp,
                                    modifier = Modifier.thenIf(index == 0 && itemIndex == 0 && continueWatching.isEmpty()) { Modifier.focusRequester(initialFocusRequester) }
                                        .focusProperties { left = sidebarFocusRequester },
                                    onFocused = onContentFocused,
                                    onClick = { openHomeItem(item, libraries, onOpenMovie, onOpenShow) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a home item into a navigation call. It does nothing when no library matches or when the
 * type is neither movie nor episode.
 */
private fun openHomeItem(
    item: HomeSectionItem,
    libraries: List<FederatedLibrary>,
    onOpenMovie: (FederatedLibrary, Movie) -> Unit,
    onOpenShow: (FederatedLibrary, ShowSummary) -> Unit
) {
    // A library must match libraryViewId; federatedId is compared only when the item has one, so a
    // null federatedId takes the first library with that view id.
    val library = libraries.firstOrNull {
        it.libraryViewId == item.libraryViewId &&
                (item.federatedId == null || it.federatedId == item.federatedId)
    } ?: return
    // The Movie is built only from home-item fields, with year, art, summary and rating null and
    // sources empty. An episode opens its show with the preferred season and episode, and falls
    // back to its own metadataItemId when showId is null.
    when (item.type) {
        "movie" -> onOpenMovie(
            library,
            Movie(
                id = item.metadataItemId,
                title = item.title,
                year = null,
                thumbUrl = item.posterUrl ?: item.thumbUrl,
                artUrl = null,
                summary = null,
                contentRating = null,
                sources = emptyList(),
                libraryViewId = item.libraryViewId,
                viewItemId = item.viewItemId
            )
        )

        "episode" -> onOpenShow(
            library,
            ShowSummary(
                id = item.showId ?: item.metadataItemId,
                title = item.showTitle ?: item.subtitle ?: item.title,
                thumbUrl = item.posterUrl,
                libraryViewId = item.libraryViewId,
                viewItemId = item.viewItemId,
                preferredSeasonNumber = item.seasonNumber,
                preferredEpisodeNumber = item.episodeNumber
            )
        )
    }
}
