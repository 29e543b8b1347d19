package com.evnomex.client.feature.tv

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortOrder
import com.evnomex.client.core.library.SortDirection
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

private const val TV_LIBRARY_COLUMNS = 6

private const val TV_STALE_KEY_EVENT_MS = 140L
private const val TV_RAPID_RELEASE_WATCHDOG_MS = 650L

private const val TV_INITIAL_RAIL_THRESHOLD = 36

private const val EPISODE_JUMP_THRESHOLD = 20
/**
 * Debounce before the backdrop follows the focused card.
 */
private const val TV_LIBRARY_BACKDROP_DEBOUNCE_MS = 320L

private val hiddenTvFilterFields = setOf("metadata_prefix", "split_paths")

@Composable
fun TvLibraryScreen(
    graph: AppGraph,
    library: FederatedLibrary,
    onOpenMovie: (Movie) -> Unit,
    onOpenShow: (ShowSummary) -> Unit,
    onContentFocused: () -> Unit,
    initialFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    initialProvider: String = "",
    initialActorPpkey: String = "",
    resultTitle: String? = null,
    browseMemory: TvLibraryBrowseMemory = TvLibraryBrowseMemory(),
    onClearRelated: () -> Unit = {},
) {
    // Either key switches to related mode. The filter starts EMPTY, and the sort comes from
    // browseMemory instead of the per-library stored preference.
    val relatedSearch = initialProvider.isNotBlank() || initialActorPpkey.isNotBlank()
    val storedSort = remember(library.federatedId) { graph.libraryPreferenceStore.browseSort(library.federatedId) }
    val filter = remember(library.federatedId, relatedSearch) {
        mutableStateOf(if (relatedSearch) LibraryBrowseFilter.EMPTY else browseMemory.filter)
    }
    val sort = remember(library.federatedId, relatedSearch) {
        mutableStateOf(if (relatedSearch) browseMemory.sort else storedSort)
    }
    // The unit separator keeps the parts of the cache key apart.
    val queryKey = remember(
        library.federatedId,
        library.type,
        filter.value,
        sort.value,
        initialProvider,
        initialActorPpkey,
    ) {
        listOf(
            library.federatedId,
            library.type,
            initialProvider,
            initialActorPpkey,
            filter.value.encode(),
            sort.value.order.apiValue,
            sort.value.direction.apiValue,
        ).joinToString("\u001F")
    }
    val cachedSnapshot = remember(queryKey) { browseMemory.snapshot(queryKey) }
    val movies = remember(queryKey) { mutableStateOf(cachedSnapshot?.movies.orEmpty()) }
    val shows = remember(queryKey) { mutableStateOf(cachedSnapshot?.shows.orEmpty()) }
    // isLoading starts true only without a cached snapshot, so a cached list shows without a
    // loading state.
    val isLoading = remember(queryKey) { mutableStateOf(cachedSnapshot == null) }
    val error = remember(queryKey) { mutableStateOf<String?>(null) }
    val backdrop = remember(library.federatedId) { mutableStateOf<String?>(null) }
    val filterFields = remember(library.federatedId) { mutableStateOf(browseMemory.filterFields) }
    val showFilterDialog = remember(library.federatedId) { mutableStateOf(false) }
    val showSortDialog = remember(library.federatedId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The saved scroll position is only reused in plain TITLE ascending browsing that browseMemory
    // has marked restorable. Every other case opens at index 0.
    val restorePosition = !relatedSearch &&
        sort.value.order == LibrarySortOrder.TITLE &&
        sort.value.direction == SortDirection.ASC &&
        browseMemory.positionRestorable
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = if (restorePosition) browseMemory.firstVisibleItemIndex else 0,
        initialFirstVisibleItemScrollOffset = if (restorePosition) browseMemory.firstVisibleItemScrollOffset else 0,
    )
    val sortButtonFocus = remember { FocusRequester() }
    val clearButtonFocus = remember { FocusRequester() }
    val headerFirstFocus = remember { FocusRequester() }
    val rapidGridFocus = remember { FocusRequester() }
    val cachedInitialIndex = remember(queryKey) { browseMemory.initialIndex(queryKey) }
    // A cached index for this queryKey is returned at once. Otherwise the buckets are computed on
    // Dispatchers.Default to keep sorting off the main thread, then cached so a return visit skips
    // the work.
    val libraryInitialIndex by produceState(
        cachedInitialIndex ?: TvLibraryInitialIndex(),
        movies.value,
        shows.value,
        library.type,
        sort.value.order,
        queryKey,
    ) {
        if (cachedInitialIndex != null) {
            value = cachedInitialIndex
            return@produceState
        }
        val computed = withContext(Dispatchers.Default) {
            if (library.type == "tv") {
                initialIndexedTv(shows.value, sort.value.order)
            } else {
                initialIndexedMovies(movies.value, sort.value.order)
            }
        }
        browseMemory.cacheInitialIndex(queryKey, computed)
        value = computed
    }
    val itemBuckets = libraryInitialIndex.itemBuckets
    val initialBuckets = libraryInitialIndex.initialBuckets
    val itemCount = if (library.type == "tv") shows.value.size else movies.value.size
    // Keyed on library, filter and sort rather than queryKey, so this per-card and
    // rapid-navigation state resets whenever the visible list changes.
    val itemRequesters = remember(library.federatedId, filter.value, sort.value) { mutableMapOf<Int, FocusRequester>() }
    // Keyed by the label list, so the rail's requesters stay the same objects while the labels are
    // unchanged.
    val railRequesters = remember(initialBuckets.map { it.label }) {
        initialBuckets.associate { it.label to FocusRequester() }
    }
    // One-slot arrays hold a mutable Job reference across recompositions without making reads or
    // writes trigger recomposition.
    val gridFocusJob = remember { arrayOfNulls<Job>(1) }
    val rapidFocusJob = remember { arrayOfNulls<Job>(1) }
    val rapidReleaseWatchdogJob = remember { arrayOfNulls<Job>(1) }
    // A pending restore id wins over the last focused id. Both are ignored when the position is
    // not being restored.
    val entryFocusedItemId = remember(queryKey) {
        if (restorePosition) browseMemory.pendingRestoreItemId ?: browseMemory.focusedItemId else null
    }
    val restoringItemFocus = remember(queryKey) { mutableStateOf(entryFocusedItemId != null) }
    val restoreTargetIndex = remember(queryKey) { mutableIntStateOf(-1) }
    val focusedGridIndex = remember(library.federatedId, filter.value, sort.value) { mutableIntStateOf(0) }
    val rapidDirection = remember(library.federatedId, filter.value, sort.value) { mutableIntStateOf(0) }
    val rapidNavigation = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    val rapidKeyHeld = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    val rapidStopRequested = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    val gridCardFocused = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    val rapidTargetIndex = remember(library.federatedId, filter.value, sort.value) { intArrayOf(0) }
    val entryProxyFocused = remember(queryKey) { mutableStateOf(false) }

    // Once the entry proxy takes focus, hand it on to the focused card or the header.
    LaunchedEffect(entryProxyFocused.value) {
        if (!entryProxyFocused.value) return@LaunchedEffect
        // Suspends until the next frame before requesting focus. runCatching keeps a request on a
        // requester that isn't attached from failing the effect.
        withFrameNanos { }
        if (gridCardFocused.value && itemCount > 0) {
            requestCardFocus(focusedGridIndex.intValue)
        } else {
            runCatching { headerFirstFocus.requestFocus() }
        }
    }

    // Filter fields load once per browseMemory. On an Err the loaded flag stays false, so the next
    // entry tries again.
    LaunchedEffect(library.federatedId) {
        if (browseMemory.filterFieldsLoaded) {
            filterFields.value = browseMemory.filterFields
            return@LaunchedEffect
        }
        val result =
            if (library.type == "tv") graph.showRepository.filterValues(library.libraryId, library.federatedId)
            else graph.movieRepository.filterValues(library.libraryId, library.federatedId)
        if (result is Outcome.Ok) {
            filterFields.value = result.value.fields
            browseMemory.filterFields = result.value.fields
            browseMemory.filterFieldsLoaded = true
        }
    }

    LaunchedEffect(queryKey) {
        // A cached snapshot fills both lists and clears loading and error without a network call.
        val snapshot = browseMemory.snapshot(queryKey)
        if (snapshot != null) {
            movies.value = snapshot.movies
            shows.value = snapshot.shows
            isLoading.value = false
            error.value = null
            return@LaunchedEffect
        }
        isLoading.value = true
        error.value = null
        if (library.type == "tv") {
            when (
                val result = graph.showRepository.shows(
                    library.libraryId,
                    sort.value.order.apiValue,
                    library.federatedId,
                    initialProvider = initialProvider,
                    initialActorPpkey = initialActorPpkey,
                    filterJson = filter.value.encode(),
                    sortDirection = sort.value.direction.apiValue,
                )
            ) {
                is Outcome.Ok -> {
                    shows.value = result.value
                    // A library holds one type, so the snapshot stores an empty movie list for
                    // shows.
                    browseMemory.cache(queryKey, emptyList(), result.value)
                    isLoading.value = false
                }
                is Outcome.Err -> {
                    error.value = errorText(result.error)
                    isLoading.value = false
                }
            }
        } else {
            // Unlike the show branch, loading is cleared once after either outcome.
            when (
                val result = graph.movieRepository.movies(
                    library.libraryId,
                    library.federatedId,
                    initialProvider = initialProvider,
                    filterJson = filter.value.encode(),
                    sort = sort.value.order.apiValue,
                    sortDirection = sort.value.direction.apiValue,
                )
            ) {
                is Outcome.Ok -> {
                    movies.value = result.value
                    browseMemory.cache(queryKey, result.value, emptyList())
                }
                is Outcome.Err -> error.value = errorText(result.error)
            }
            isLoading.value = false
        }
    }

    LaunchedEffect(isLoading.value, movies.value, shows.value, relatedSearch) {
        if (isLoading.value) return@LaunchedEffect
        // Related results never restore card focus. A null saved id makes indexOfFirst return -1,
        // which also falls through to the header.
        val targetIndex =
            if (relatedSearch) {
                -1
            } else {
                val savedId = entryFocusedItemId
                if (library.type == "tv") {
                    shows.value.indexOfFirst { savedId != null && it.id == savedId }
                } else {
                    movies.value.indexOfFirst { savedId != null && it.id == savedId }
                }
            }
        if (targetIndex >= 0) {
            restoreTargetIndex.intValue = targetIndex
            // Keeps rapid navigation starting from the restored card instead of index 0.
            rapidTargetIndex[0] = targetIndex
            delay(32L)
            requestCardFocus(targetIndex)
            onContentFocused()
        } else {
            // Dropping the pending id means a card missing from the new list is not looked for
            // again on the next entry.
            restoringItemFocus.value = false
            browseMemory.pendingRestoreItemId = null
            delay(100L)
            headerFirstFocus.requestFocus()
        }
    }

    val canClear = relatedSearch || !filter.value.isEmpty()
    // The initial rail appears only with more than 36 items, 37 or more, and at least one bucket.
    val railEnabled = itemCount > TV_INITIAL_RAIL_THRESHOLD && initialBuckets.isNotEmpty()
    val rememberBrowsePosition =
        !relatedSearch &&
            sort.value.canRestoreBrowsePosition(railEnabled)

    // onDispose also runs when the keys change, and it uses the rememberBrowsePosition captured in
    // that composition. The grid offset is saved only when that value allowed it.
    DisposableEffect(gridState, rememberBrowsePosition) {
        onDispose {
            if (rememberBrowsePosition) {
                browseMemory.positionRestorable = true
                browseMemory.firstVisibleItemIndex = gridState.firstVisibleItemIndex
                browseMemory.firstVisibleItemScrollOffset = gridState.firstVisibleItemScrollOffset
            }
        }
    }

    // The backdrop follows the focused card during normal navigation, debounced; rapid navigation skips it.
    LaunchedEffect(rapidNavigation.value, gridCardFocused.value, movies.value, shows.value) {
        if (!rapidNavigation.value && gridCardFocused.value) {
            // collectLatest cancels the pending delay on every new index. The backdrop URL is only
            // set after focus rests on one card for 320 ms, and indices outside the list are
            // ignored.
            snapshotFlow { focusedGridIndex.intValue }.collectLatest { selectedIndex ->
                if (selectedIndex !in 0 until itemCount) return@collectLatest
                delay(TV_LIBRARY_BACKDROP_DEBOUNCE_MS)
                backdrop.value =
                    if (library.type == "tv") {
                        shows.value.getOrNull(selectedIndex)?.let { graph.backdropUrl(library, it.id) }
                    } else {
                        movies.value.getOrNull(selectedIndex)?.let { graph.backdropUrl(library, it.id) }
                    }
            }
        }
    }

    CinematicBackground(backdrop) {
        TvLibraryBrowseContent(
            rapidNavigation = rapidNavigation,
            rapidReleaseWatchdogJob = rapidReleaseWatchdogJob,
            rapidKeyHeld = rapidKeyHeld,
            rapidStopRequested = rapidStopRequested,
            rapidFocusJob = rapidFocusJob,
            rapidDirection = rapidDirection,
            itemCount = itemCount,
            rapidTargetIndex = rapidTargetIndex,
            focusedGridIndex = focusedGridIndex,
            itemRequesters = itemRequesters,
            gridFocusJob = gridFocusJob,
            scope = scope,
            gridState = gridState,
            gridCardFocused = gridCardFocused,
            backdrop = backdrop,
            showInitialRail = railEnabled,
            initialBuckets = initialBuckets,
            railRequesters = railRequesters,
            rapidGridFocus = rapidGridFocus,
            resultTitle = resultTitle,
            library = library,
            canClear = canClear,
            filter = filter,
            sort = sort,
            sidebarFocusRequester = sidebarFocusRequester,
            onContentFocused = onContentFocused,
            showFilterDialog = showFilterDialog,
            showSortDialog = showSortDialog,
            relatedSearch = relatedSearch,
            onClearRelated = onClearRelated,
            browseMemory = browseMemory,
            isLoading = isLoading,
            error = error,
            shows = shows,
            movies = movies,
            graph = graph,
            itemBuckets = itemBuckets,
            rememberBrowsePosition = rememberBrowsePosition,
            onOpenShow = onOpenShow,
            restoringItemFocus = restoringItemFocus,
            restoreTargetIndex = restoreTargetIndex,
            onOpenMovie = onOpenMovie,
            initialFocusRequester = initialFocusRequester,
            entryProxyFocused = entryProxyFocused,
            headerFirstFocus = headerFirstFocus,
            sortButtonFocus = sortButtonFocus,
            clearButtonFocus = clearButtonFocus,
        )
    }

    if (showFilterDialog.value) {
        // The field callback reloads values for one field only. It updates the fields but leaves
        // filterFieldsLoaded unchanged.
        TvLibraryFilterDialog(
            filterFields.value,
            filter.value,
            { field ->
                scope.launch {
                    val result =
                        if (library.type == "tv") {
                            graph.showRepository.filterValues(library.libraryId, library.federatedId, field)
                        } else {
                            graph.movieRepository.filterValues(library.libraryId, library.federatedId, field)
                        }
                    if (result is Outcome.Ok) {
                        filterFields.value = result.value.fields
                        browseMemory.filterFields = result.value.fields
                    }
                }
            },
            { updated ->
                if (relatedSearch) {
                    // Applying a filter from related results leaves related mode and invalidates
                    // browseMemory before the new filter is stored.
                    onClearRelated()
                    browseMemory.invalidate()
                }
                filter.value = updated
                browseMemory.filter = updated
                showFilterDialog.value = false
            },
            { showFilterDialog.value = false },
        )
    }

    if (showSortDialog.value) {
        TvLibrarySortDialog(
            library.type == "tv",
            sort.value,
            { order ->
                val updated = sort.value.copy(order = order)
                sort.value = updated
                // In related mode the new sort is kept only in browseMemory. Otherwise it is
                // persisted per library through the preference store.
                if (relatedSearch) {
                    browseMemory.sort = updated
                } else {
                    graph.libraryPreferenceStore.setBrowseSort(library.federatedId, updated)
                }
                showSortDialog.value = false
            },
            { showSortDialog.value = false },
        )
    }

}

/**
 * Scroll distance for bring-into-view. It returns 0 when the target already fits inside the
 * container, and also when the target overhangs both edges. Otherwise it aligns whichever edge
 * needs the shorter scroll. With a container of 1000, offset -50 and size 200, the start is -50
 * and the end is 150; 50 is less than 850, so the result is -50. With offset 900 and size 200 the
 * end is 1100, so the result is 100.
 */
private val TvDetailBringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val targetStart = offset
        val targetEnd = offset + size
        return when {
            targetStart >= 0f && targetEnd <= containerSize -> 0f
            // A target larger than the container, spilling past both edges, is left in place
            // rather than jumped to one edge.
            targetStart < 0f && targetEnd > containerSize -> 0f
            abs(targetStart) < abs(targetEnd - containerSize) -> targetStart
            else -> targetEnd - containerSize
        }
    }
}
