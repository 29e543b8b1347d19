package com.evnomex.client.feature.tv

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Lays out the library grid with the optional initial rail beside it. The Array<Job?> parameters
 * are one-slot holders, so the handlers built here can read and replace the running job without
 * recomposing.
 */
@Composable
internal fun BoxScope.TvLibraryScreenPane(
    rapidNavigation: MutableState<Boolean>,
    rapidReleaseWatchdogJob: Array<Job?>,
    rapidKeyHeld: MutableState<Boolean>,
    rapidStopRequested: MutableState<Boolean>,
    rapidFocusJob: Array<Job?>,
    rapidDirection: MutableIntState,
    itemCount: Int,
    rapidTargetIndex: IntArray,
    focusedGridIndex: MutableIntState,
    itemFocusRequesters: Map<Int, FocusRequester>,
    gridFocusJob: Array<Job?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    gridCardFocused: MutableState<Boolean>,
    background: MutableState<*>,
    showInitialRail: Boolean,
    initialBuckets: List<TvInitialBucket>,
    railFocusRequesters: Map<String, FocusRequester>,
    rapidInputFocusRequester: FocusRequester,
    resultTitle: String,
    library: FederatedLibrary,
    count: Int,
    canClear: Boolean,
    filter: MutableState<String>,
    sort: MutableState<String>,
    sidebarFocusRequester: FocusRequester,
    onContentFocused: () -> Unit,
    showFilters: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
    relatedResult: Boolean,
    onClearRelated: () -> Unit,
    browseMemory: TvLibraryBrowseMemory,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    shows: MutableState<*>,
    movies: MutableState<*>,
    graph: AppGraph,
    itemBuckets: List<*>,
    canRememberBrowsePosition: Boolean,
    onOpenShow: (String) -> Unit,
    restoringItemFocus: MutableState<Boolean>,
    restoreTargetIndex: MutableIntState,
    onOpenMovie: (String) -> Unit,
    initialFocusRequester: FocusRequester,
    entryProxyFocused: MutableState<Boolean>,
    headerFocusRequester: FocusRequester,
    sortFocusRequester: FocusRequester,
    clearFocusRequester: FocusRequester,
) {
    // The end padding of 26.dp mirrors the grid's start content padding, which is why the grid's
    // own end padding is 0.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(end = 26.dp),
    ) {
        // The handler is rebuilt whenever any of these holders, the item count or the scope
        // changes, so it never acts on a stale grid state or job slot.
        val onKey = remember(
            itemCount,
            rapidTargetIndex,
            background,
            this@Row,
            rapidNavigation,
            rapidReleaseWatchdogJob,
            rapidFocusJob,
            rapidKeyHeld,
            rapidStopRequested,
            rapidDirection,
            focusedGridIndex,
            itemFocusRequesters,
            gridFocusJob,
            scope,
            gridState,
            gridCardFocused,
        ) { tvLibraryKeyHandler(itemCount, rapidTargetIndex, background, this@Row, rapidNavigation, rapidReleaseWatchdogJob, rapidFocusJob, rapidKeyHeld, rapidStopRequested, rapidDirection, focusedGridIndex, itemFocusRequesters, gridFocusJob, scope, gridState, gridCardFocused, rapidInputFocusRequester) }
        // Preview key events reach this handler before the focused card sees them, so rapid
        // navigation can intercept keys first. The weight gives the grid all the width the rail
        // does not take.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .onPreviewKeyEvent(onKey),
            contentAlignment = Alignment.TopStart,
        ) {
            // The grid is fixed at 6 columns. Header, rail focus and item focus are wired into the
            // content through the same requesters and states the key handler uses.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(start = 26.dp, end = 0.dp, top = 17.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) { tvLibraryGridContent(library, resultTitle, count, canClear, headerFocusRequester, sidebarFocusRequester, sortFocusRequester, clearFocusRequester, gridCardFocused, onContentFocused, showFilters, showSort, relatedResult, onClearRelated, filter, browseMemory, sort, loading, error, shows, movies, graph, railFocusRequesters, itemBuckets, showInitialRail, itemFocusRequesters, canRememberBrowsePosition, onOpenShow, rapidTargetIndex, focusedGridIndex, restoringItemFocus, restoreTargetIndex, rapidNavigation, onOpenMovie, this) }
            // 1dp focus targets: one receives rapid key input, the other marks the entry point of the pane
            Box(
                modifier = Modifier
                    .size(1.dp)
                    .align(Alignment.TopEnd)
                    .focusRequester(rapidInputFocusRequester)
                    .focusable(),
            )
            // The entry proxy reports its focus through entryProxyFocused, so other code can tell
            // when focus is parked on the pane's entry point rather than on a card.
            Box(
                modifier = Modifier
                    .size(1.dp)
                    .align(Alignment.TopStart)
                    .focusRequester(initialFocusRequester)
                    .onFocusChanged { entryProxyFocused.value = it.isFocused }
                    .focusable(),
            )
        }
        // The rail callbacks are only created while the rail is shown. They share the grid's job
        // slots and rapid-navigation state, so focusing or opening a bucket coordinates with
        // key-driven scrolling.
        if (showInitialRail) {
            val onFocusBucket = remember(
                gridFocusJob,
                rapidReleaseWatchdogJob,
                rapidFocusJob,
                rapidKeyHeld,
                rapidNavigation,
                rapidDirection,
                rapidTargetIndex,
                focusedGridIndex,
                gridState,
            ) { bucket: TvInitialBucket -> tvLibraryRailFocusBucket(gridFocusJob, rapidReleaseWatchdogJob, rapidFocusJob, rapidTargetIndex, gridState, rapidKeyHeld, rapidNavigation, rapidDirection, focusedGridIndex, bucket) }
            // Opening a bucket needs the item count and item requesters to move focus into the
            // grid.
            val onOpenBucket = remember(
                itemCount,
                itemFocusRequesters,
                gridFocusJob,
                scope,
                gridState,
            ) { bucket: TvInitialBucket -> tvLibraryRailOpenBucket(itemCount, itemFocusRequesters, gridFocusJob, scope, gridState, bucket) }
            TvInitialRail(initialBuckets, railFocusRequesters, onFocusBucket, onOpenBucket)
        }
    }
}
