package com.evnomex.client.feature.tv

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortSelection
import com.evnomex.client.core.model.FilterFieldValues
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ShowSummary
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun TvLibraryScreen(
    apiClient: EvnomexApiClient,
    auth: AuthSession,
    onPlaySlug: (String) -> Unit,
    onPlayEpisode: (Int, String) -> Unit
) {
    var filter by rememberSaveable(stateSaver = TvLibraryFilterSaver) {
        mutableStateOf(LibraryBrowseFilter())
    }
    // Not saveable, so the sort choice resets when the screen is recreated.
    var sort by remember {
        mutableStateOf<LibrarySortSelection?>(null)
    }
    var movies by rememberSaveable(stateSaver = TvLibraryMoviesSaver) {
        mutableStateOf<List<Movie>>(emptyList())
    }
    var shows by rememberSaveable(stateSaver = TvLibraryShowsSaver) {
        mutableStateOf<List<ShowSummary>>(emptyList())
    }
    var loading by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var filterFields by rememberSaveable(stateSaver = TvLibraryFilterFieldsSaver) {
        mutableStateOf<List<FilterFieldValues>>(emptyList())
    }
    var showFilters by rememberSaveable { mutableStateOf(false) }
    var showSort by rememberSaveable { mutableStateOf(false) }
    val initialLibraryIndexProvider = LocalTvLibraryInitialIndexProvider.current
    val libraryInitialIndex by remember(initialLibraryIndexProvider) {
        derivedStateOf { initialLibraryIndexProvider() }
    }
    var restoringItemFocus by rememberSaveable { mutableStateOf(false) }
    var restoreTargetIndex by rememberSaveable { mutableIntStateOf(libraryInitialIndex.restoringItemFocus) }
    var focusedGridIndex by rememberSaveable { mutableIntStateOf(libraryInitialIndex.focusedGridIndex) }
    var rapidNavigation by remember { mutableStateOf(false) }
    var rapidDirection by remember { mutableIntStateOf(0) }
    // One-element arrays hold values that change without triggering recomposition.
    val rapidFocusJob = remember { arrayOfNulls<Job>(1) }
    val rapidTargetIndex = remember { intArrayOf(libraryInitialIndex.focusedGridIndex) }
    var rapidKeyHeld by remember { mutableStateOf(false) }
    var rapidStopRequested by remember { mutableStateOf(false) }
    val rapidReleaseWatchdogJob = remember { arrayOfNulls<Job>(1) }
    val scope = rememberCoroutineScope()
    val gridFocusJob = remember { arrayOfNulls<Job>(1) }
    var gridCardFocused by remember { mutableStateOf(false) }
    var entryProxyFocused by remember { mutableStateOf(false) }

    val itemCount = movies.size + shows.size
    val itemFocusRequesters = remember { mutableStateMapOf<Int, FocusRequester>() }
    val gridState = rememberLazyGridState()

    fun requestCardFocus(index: Int) {
        // Also covers an empty library, where no index is valid.
        if (index !in 0 until itemCount) {
            return
        }
        val requester = itemFocusRequesters[index]
        // A throwing requestFocus counts as failure, so the scroll-and-retry path runs instead.
        if (requester != null && runCatching { requester.requestFocus() }.getOrDefault(false)) {
            return
        }
        // Only the latest target keeps retrying; an older pending retry would otherwise steal
        // focus back.
        gridFocusJob[0]?.cancel()
        gridFocusJob[0] = scope.launch {
            // The scroll target is the card index plus one; that offset is required for the card
            // to come into view.
            gridState.requestScrollToItem(index + 1)
            // The card may not be composed yet; retry once per frame for a limited number of frames.
            repeat(12) {
                val cardRequester = itemFocusRequesters[index]
                if (cardRequester != null && runCatching { cardRequester.requestFocus() }.getOrDefault(false)) {
                    return@launch
                }
                // Twelve tries at 16 ms give up after roughly 192 ms with no focus change.
                delay(16L)
            }
        }
    }

    fun settleRapidCardFocus() {
        rapidReleaseWatchdogJob[0]?.cancel()
        rapidReleaseWatchdogJob[0] = null
        rapidKeyHeld = false
        rapidStopRequested = true
        rapidFocusJob[0]?.cancel()
        rapidNavigation = false
        rapidDirection = 0
        // Rapid-navigation state is reset before this check, so an empty library still leaves it
        // cleared.
        if (itemCount == 0) {
            return
        }
        // The target may point past a list that shrank; with 30 items a target of 40 settles on
        // 29.
        val settleIndex = rapidTargetIndex[0].coerceIn(0, itemCount - 1)
        focusedGridIndex = settleIndex
        requestCardFocus(settleIndex)
    }
}
