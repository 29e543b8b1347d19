package com.evnomex.client.feature.tv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortOrder
import com.evnomex.client.core.library.SortDirection
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.FilterFieldValues
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun onInitialBucketFocus(
    gridFocusJob: Array<Job?>,
    rapidReleaseWatchdogJob: Array<Job?>,
    rapidFocusJob: Array<Job?>,
    rapidTargetIndex: IntArray,
    bucket: TvInitialBucket,
    gridState: LazyGridState,
    rapidKeyHeld: MutableState<Boolean>,
    rapidNavigation: MutableState<Boolean>,
    rapidDirection: MutableIntState
    ,
    focusedGridIndex: MutableIntState
) {
    // Cancel pending focus, watchdog and rapid-scroll jobs first so none of them moves focus away
    // from the bucket after this jump.
    gridFocusJob[0]?.cancel()
    rapidReleaseWatchdogJob[0]?.cancel()
    rapidFocusJob[0]?.cancel()
    setRapidKeyHeld(rapidKeyHeld, false)
    setRapidNavigation(rapidNavigation, false)
    setRapidDirection(rapidDirection, 0)
    // Point the rapid target at the bucket too, so a later rapid move starts from here rather than
    // from the old position.
    rapidTargetIndex[0] = bucket.firstIndex
    setFocusedGridIndex(focusedGridIndex, bucket.firstIndex)
    val layoutInfo = gridState.layoutInfo
    // Center the bucket's row in the viewport, using a visible card's height as the row height.
    val sampleHeight = layoutInfo.visibleItemsInfo.firstOrNull { it.index > 0 }?.size?.height ?: 0
    val viewportHeight = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    // With a 1000 px viewport and 300 px cards, the inset is 350, placing the row mid-screen. With
    // no visible card it is half the viewport, and cards taller than the viewport give 0.
    val centeringInset = ((viewportHeight - sampleHeight) / 2).coerceAtLeast(0)
    gridState.requestScrollToItem(
        index = bucket.firstIndex + 1,
        scrollOffset = -centeringInset
    )
}

private fun onInitialBucketInView(
    itemCount: Int,
    itemFocusRequesters: Map<Int, FocusRequester>,
    gridFocusJob: Array<Job?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    bucket: TvInitialBucket
) {
    // Focus is requested only once the bucket is in view.
    requestCardFocus(itemCount, itemFocusRequesters, gridFocusJob, scope, gridState, bucket.firstIndex)
}

private fun ensureFilterFieldLoaded(
    scope: CoroutineScope,
    library: FederatedLibrary,
    graph: AppGraph,
    browseMemory: TvLibraryBrowseMemory,
    filterFields: MutableState<List<FilterFieldValues>>,
    key: String
) {
    // An unknown key is ignored, and values already loaded are not fetched again.
    val field = currentFilterFields(filterFields).firstOrNull { it.key == key } ?: return
    if (field.valuesLoaded) return
    scope.launch {
        loadFilterFieldValues(library, graph, key, browseMemory, filterFields)
    }
}

private fun onFilterApplied(
    relatedResult: Boolean,
    showFilters: MutableState<Boolean>,
    onClearRelated: () -> Unit,
    filter: MutableState<LibraryBrowseFilter>,
    browseMemory: TvLibraryBrowseMemory,
    it: LibraryBrowseFilter
) {
    // Clearing the filter on a related result leaves the related view instead of showing an
    // unfiltered list.
    if (it.isEmpty && relatedResult) {
        setShowFilters(showFilters, false)
        onClearRelated()
    } else {
        setBrowseFilter(filter, it)
        // Related results never overwrite the remembered library filter.
        if (!relatedResult) browseMemory.setFilter(it)
        setShowFilters(showFilters, false)
    }
}

private fun onSortSelected(
    relatedResult: Boolean,
    sort: MutableState<LibrarySortSelection>,
    browseMemory: TvLibraryBrowseMemory,
    graph: AppGraph,
    library: FederatedLibrary,
    showSort: MutableState<Boolean>,
    it: LibrarySortOrder
) {
    setSort(sort, currentSort(sort).select(it))
    // A sort chosen on related results lasts only for this view and is not saved.
    if (!relatedResult) {
        browseMemory.setSort(currentSort(sort))
        graph.libraryPreferenceStore.setBrowseSort(library.federatedId, currentSort(sort))
        // Any order other than title ascending drops the saved scroll and focus position, so an
        // old position is not restored into the reordered list.
        if (currentSort(sort).order != LibrarySortOrder.TITLE ||
            currentSort(sort).direction != SortDirection.ASC
        ) {
            browseMemory.setFirstVisibleItemIndex(0)
            browseMemory.setFirstVisibleItemScrollOffset(0)
            browseMemory.setFocusedItemId(null)
            browseMemory.setPendingRestoreItemId(null)
            browseMemory.setPositionRestorable(false)
        }
    }
    setShowSort(showSort, false)
}
