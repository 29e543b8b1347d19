/*
 * Builds the TV browsing screens in Compose. These are a library grid with filter and sort
 * dialogs, a letter rail and a rapid scroll mode, plus movie, show and season pages and the badge,
 * season and metadata helpers they share. TvLibraryScreen loads items through the repositories on
 * AppGraph and caches each result in TvLibraryBrowseMemory under a joined query key. It passes its
 * MutableState holders down to the grid content, which writes focus and selection back into them.
 * Grid focus goes through a map of per-index FocusRequesters, and requestCardFocus scrolls to
 * index + 1 because the header is grid item 0, then retries until the card is composed. Rapid
 * navigation is split across startRapidCardFocus, armRapidReleaseWatchdog and
 * settleRapidCardFocus, which share one-slot Job arrays and an IntArray. The detail screens start
 * effects keyed on the item id that load detail, progress, playlist membership, versions and a
 * playback decision, then move focus once the detail arrives.
 */
@file:OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)

package com.evnomex.client.feature.tv

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.library.Chosung
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortOrder
import com.evnomex.client.core.library.LibrarySortSelection
import com.evnomex.client.core.library.SortDirection
import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.DecisionResponse
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.FilterFieldValues
import com.evnomex.client.core.model.LocalCredit
import com.evnomex.client.core.model.MetadataItem
import com.evnomex.client.core.model.MetadataSection
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.core.model.PlaybackInfoDto
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.model.episodeDisplayTitle
import com.evnomex.client.core.model.languageDisplayName
import com.evnomex.client.core.model.sortedLanguageValues
import com.evnomex.client.core.model.watchedFraction
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.playback.DeviceMediaProfile
import com.evnomex.client.core.playback.VideoSessionRequest
import com.evnomex.client.di.AppGraph
import com.evnomex.client.feature.playback.TvPlaybackDisplayModeCoordinator
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.collections.IndexedValue
import kotlin.comparisons.compareBy
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Row length used by the grid helpers. A rapid step moves one full row (6 cards), and a card
 * counts as the last of its row when index % 6 == 5, so indices 5, 11 and 17 are row ends.
 */
internal const val TV_LIBRARY_COLUMNS = 6

internal const val TV_STALE_KEY_EVENT_MS = 140L
/**
 * Quiet period after the last arm of the release watchdog; if rapidKeyHeld still reads true once
 * it passes, settleRapidCardFocus ends rapid mode.
 */
private const val TV_RAPID_RELEASE_WATCHDOG_MS = 650L

/**
 * The letter rail is enabled only when the item count is strictly above this, so a library of 36
 * items never gets a rail while one of 37 does, provided the title sort produced buckets.
 */
private const val TV_INITIAL_RAIL_THRESHOLD = 36

/**
 * The episode jump button appears only when a season has strictly more than this many episodes, so
 * 21 episodes shows it and 20 does not.
 */
private const val EPISODE_JUMP_THRESHOLD = 20
/**
 * Delay before the backdrop follows a newly focused card; because the flow uses collectLatest,
 * moving focus again within 320 ms cancels the pending update.
 */
private const val TV_LIBRARY_BACKDROP_DEBOUNCE_MS = 320L

/**
 * Filter field keys that are dropped from the field list before the filter dialog shows it.
 */
private val hiddenTvFilterFields = setOf("metadata_prefix", "split_paths")

/**
 * Library browse screen: derives a query key from library, filter, sort and related-search inputs,
 * serves a cached snapshot for that key from browseMemory or loads it from the show or movie
 * repository, and restores focus to a remembered item. It owns every focus, rapid-navigation and
 * dialog state and passes the holders, not copies, to TvLibraryScreenPane and the two dialogs, so
 * writes made there recompose this screen.
 */
@Composable
internal fun TvLibraryScreen(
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
    // A provider or actor key marks a related-result view. Such a view starts with an empty
    // filter, reuses the remembered sort, never restores a scroll position and never writes its
    // filter back into browseMemory.
    val relatedSearch = initialProvider.isNotBlank() || initialActorPpkey.isNotBlank()
    // Read once per library from the preference store; onSortSelected writes the same store when
    // the user changes the sort.
    val storedSort = remember(library.federatedId) { graph.libraryPreferenceStore.browseSort(library.federatedId) }
    // Keyed on relatedSearch too, so switching between a related result and the plain library
    // recreates the filter from the right source.
    val filter = remember(library.federatedId, relatedSearch) {
        mutableStateOf(if (relatedSearch) LibraryBrowseFilter.EMPTY else browseMemory.filter)
    }
    // Related results reuse browseMemory.sort, while the plain library starts from the stored
    // per-library preference.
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
        // Any change in these seven parts yields a new key, which resets every state remembered
        // under queryKey below and restarts the load effect; for example, flipping the sort
        // direction alone produces a different key and a fresh load unless browseMemory already
        // holds it.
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
    // A snapshot cached under the same key lets the lists below start filled, so returning to a
    // query shows items at once without a loading state.
    val cachedSnapshot = remember(queryKey) { browseMemory.snapshot(queryKey) }
    val movies = remember(queryKey) { mutableStateOf(cachedSnapshot?.movies.orEmpty()) }
    val shows = remember(queryKey) { mutableStateOf(cachedSnapshot?.shows.orEmpty()) }
    // Loading starts true only when no snapshot exists for this key; a cached key starts already
    // loaded.
    val isLoading = remember(queryKey) { mutableStateOf(cachedSnapshot == null) }
    val error = remember(queryKey) { mutableStateOf<String?>(null) }
    val backdrop = remember(library.federatedId) { mutableStateOf<String?>(null) }
    // Seeded from browseMemory so field names are available before the filter-values request
    // returns.
    val filterFields = remember(library.federatedId) { mutableStateOf(browseMemory.filterFields) }
    val showFilterDialog = remember(library.federatedId) { mutableStateOf(false) }
    val showSortDialog = remember(library.federatedId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Scroll position is restored only for the plain library sorted by title ascending and only
    // after a previous visit marked the position restorable; any other sort starts at the top.
    val restorePosition = !relatedSearch &&
        sort.value.order == LibrarySortOrder.TITLE &&
        sort.value.direction == SortDirection.ASC &&
        browseMemory.positionRestorable
    // Grid index 0 is the header, so the remembered first visible index already counts it and is
    // used unchanged.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = if (restorePosition) browseMemory.firstVisibleItemIndex else 0,
        initialFirstVisibleItemScrollOffset = if (restorePosition) browseMemory.firstVisibleItemScrollOffset else 0,
    )
    // Focus targets for the header controls; headerFirstFocus is the fallback whenever no card can
    // take focus.
    val sortButtonFocus = remember { FocusRequester() }
    val clearButtonFocus = remember { FocusRequester() }
    val headerFirstFocus = remember { FocusRequester() }
    val rapidGridFocus = remember { FocusRequester() }
    // Bucket index cached per query key, so a revisit skips recomputing the letter buckets.
    val cachedInitialIndex = remember(queryKey) { browseMemory.initialIndex(queryKey) }
    // Produces the rail buckets for the current lists. The initial value is the cached index or an
    // empty one, and the producer reruns whenever the lists, library type, sort order or key
    // change.
    val libraryInitialIndex by produceState(
        cachedInitialIndex ?: TvLibraryInitialIndex(),
        movies.value,
        shows.value,
        library.type,
        sort.value.order,
        queryKey,
    ) {
        // A cached index is reused as is and nothing is recomputed.
        if (cachedInitialIndex != null) {
            value = cachedInitialIndex
            return@produceState
        }
        // Computed on the Default dispatcher because Chosung.bucketOf runs once per title, which
        // for a large library is too much work for the main thread.
        val computed = withContext(Dispatchers.Default) {
            if (library.type == "tv") {
                initialIndexedTv(shows.value, sort.value.order)
            } else {
                initialIndexedMovies(movies.value, sort.value.order)
            }
        }
        // Stored under the same key so the next visit takes the cached path above.
        browseMemory.cacheInitialIndex(queryKey, computed)
        value = computed
    }
    val itemBuckets = libraryInitialIndex.itemBuckets
    val initialBuckets = libraryInitialIndex.initialBuckets
    // The item count follows the list that matches the library type; a "tv" library counts shows,
    // every other type counts movies.
    val itemCount = if (library.type == "tv") shows.value.size else movies.value.size
    // Index-to-requester map filled by the cards through the DisposableEffect each one registers;
    // recreated empty when the library, filter or sort changes, since indices then point at
    // different items.
    val itemRequesters = remember(library.federatedId, filter.value, sort.value) { mutableMapOf<Int, FocusRequester>() }
    // One FocusRequester per bucket label; a card at the end of a row moves RIGHT to the requester
    // of its own label.
    val railRequesters = remember(initialBuckets.map { it.label }) {
        initialBuckets.associate { it.label to FocusRequester() }
    }
    // One-slot arrays hold the current Job so the plain helper functions below can cancel and
    // replace it; the arrays are shared by reference between this screen, the pane and the
    // helpers.
    val gridFocusJob = remember { arrayOfNulls<Job>(1) }
    val rapidFocusJob = remember { arrayOfNulls<Job>(1) }
    val rapidReleaseWatchdogJob = remember { arrayOfNulls<Job>(1) }
    // A pending restore id takes precedence over the last focused id, and nothing is restored when
    // the position itself is not restorable.
    val entryFocusedItemId = remember(queryKey) {
        if (restorePosition) browseMemory.pendingRestoreItemId ?: browseMemory.focusedItemId else null
    }
    // True while a remembered item still has to be refocused; the restore effect below clears it
    // when no matching item exists.
    val restoringItemFocus = remember(queryKey) { mutableStateOf(entryFocusedItemId != null) }
    // Index of the item being restored, or -1 for none.
    val restoreTargetIndex = remember(queryKey) { mutableIntStateOf(-1) }
    // Last grid index that held focus; the entry proxy and the backdrop effect both read it.
    val focusedGridIndex = remember(library.federatedId, filter.value, sort.value) { mutableIntStateOf(0) }
    // Rapid direction: +1 moves down a row, -1 up, 0 idle.
    val rapidDirection = remember(library.federatedId, filter.value, sort.value) { mutableIntStateOf(0) }
    val rapidNavigation = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    val rapidKeyHeld = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    val rapidStopRequested = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    val gridCardFocused = remember(library.federatedId, filter.value, sort.value) { mutableStateOf(false) }
    // A plain IntArray, so the rapid worker and settle code can move the target every step without
    // triggering recomposition.
    val rapidTargetIndex = remember(library.federatedId, filter.value, sort.value) { intArrayOf(0) }
    // Becomes true when the entry proxy in the pane takes focus; the effect below then forwards
    // that focus.
    val entryProxyFocused = remember(queryKey) { mutableStateOf(false) }

    // Once the entry proxy takes focus, hand it on to the focused card or the header.
    LaunchedEffect(entryProxyFocused.value) {
        // The effect also runs when the flag drops back to false, so it returns at once in that
        // case.
        if (!entryProxyFocused.value) return@LaunchedEffect
        // Waits for the next frame before forwarding focus, so the grid has laid out after the
        // proxy took focus.
        withFrameNanos { }
        // A card held focus before, so focus returns to that card; otherwise, or with an empty
        // list, the header gets it.
        if (gridCardFocused.value && itemCount > 0) {
            requestCardFocus(itemCount, itemRequesters, gridFocusJob, scope, gridState, focusedGridIndex.intValue)
        } else {
            // runCatching turns any failure from a requester that is not attached yet into a
            // no-op.
            runCatching { headerFirstFocus.requestFocus() }
        }
    }

    // Filter field metadata is fetched once per library; a later entry takes it from browseMemory.
    LaunchedEffect(library.federatedId) {
        if (browseMemory.filterFieldsLoaded) {
            filterFields.value = browseMemory.filterFields
            return@LaunchedEffect
        }
        // The request carries no field key, unlike loadFilterFieldValues, and the repository is
        // chosen by library type.
        val result =
            if (library.type == "tv") graph.showRepository.filterValues(library.libraryId, library.federatedId)
            else graph.movieRepository.filterValues(library.libraryId, library.federatedId)
        // On failure the fields stay as seeded and the loaded flag stays false, so the next entry
        // for this library asks again.
        if (result is Outcome.Ok) {
            filterFields.value = result.value.fields
            browseMemory.filterFields = result.value.fields
            browseMemory.filterFieldsLoaded = true
        }
    }

    LaunchedEffect(queryKey) {
        // Checks the memory again, since another composition may have cached this key after the
        // snapshot was read during composition.
        val snapshot = browseMemory.snapshot(queryKey)
        if (snapshot != null) {
            movies.value = snapshot.movies
            shows.value = snapshot.shows
            isLoading.value = false
            error.value = null
            return@LaunchedEffect
        }
        // Both flags are reset before the request, so a previous error does not linger while the
        // new query loads.
        isLoading.value = true
        error.value = null
        // Shows and movies use different repository calls with their own parameter order; both
        // pass the same encoded filter and sort values.
        if (library.type == "tv") {
            when (
                val result = graph.showRepository.shows(
                    library.libraryId,
                    sort.value.order.apiValue,
                    library.federatedId,
                    provider = initialProvider,
                    actorPpkey = initialActorPpkey,
                    filters = filter.value.encode(),
                    sortDir = sort.value.direction.apiValue,
                )
            ) {
                is Outcome.Ok -> {
                    shows.value = result.value
                    // The show result is cached with an empty movie list, so a snapshot always
                    // carries both lists.
                    browseMemory.cache(queryKey, emptyList(), result.value)
                    isLoading.value = false
                }
                is Outcome.Err -> {
                    // On error the list keeps whatever it held for this key, which is empty
                    // because no snapshot existed.
                    error.value = errorText(result.error)
                    isLoading.value = false
                }
            }
        } else {
            when (
                val result = graph.movieRepository.movies(
                    library.libraryId,
                    library.federatedId,
                    provider = initialProvider,
                    filters = filter.value.encode(),
                    sort = sort.value.order.apiValue,
                    sortDir = sort.value.direction.apiValue,
                    actorPpkey = initialActorPpkey,
                )
            ) {
                is Outcome.Ok -> {
                    // On success the movie list is cached; on failure nothing is cached, so the
                    // next visit with this key loads again.
                    movies.value = result.value
                    browseMemory.cache(queryKey, result.value, emptyList())
                }
                is Outcome.Err -> error.value = errorText(result.error)
            }
            // Cleared after either outcome.
            isLoading.value = false
        }
    }

    // Restores focus once loading ends: to the remembered item when it is still in the list,
    // otherwise to the header.
    LaunchedEffect(isLoading.value, movies.value, shows.value, relatedSearch) {
        // While loading, the lists may still be empty or stale, so no target is chosen.
        if (isLoading.value) return@LaunchedEffect
        // Related results never restore, so the target is -1 and the header is focused.
        val targetIndex =
            if (relatedSearch) {
                -1
            } else {
                val savedId = entryFocusedItemId
                if (library.type == "tv") {
                    // indexOfFirst yields -1 when no id was saved or the saved item is no longer
                    // in the list.
                    shows.value.indexOfFirst { savedId != null && it.id == savedId }
                } else {
                    movies.value.indexOfFirst { savedId != null && it.id == savedId }
                }
            }
        // The restore index also seeds rapidTargetIndex, so a rapid scroll started right after
        // entry begins from the restored card.
        if (targetIndex >= 0) {
            restoreTargetIndex.intValue = targetIndex
            rapidTargetIndex[0] = targetIndex
            // Short pause before requesting focus, giving the grid a moment after the lists
            // change.
            delay(32L)
            // Scrolls to the card if needed and retries until it is composed; see
            // requestCardFocus.
            requestCardFocus(itemCount, itemRequesters, gridFocusJob, scope, gridState, targetIndex)
            onContentFocused()
        } else {
            // No target: restoring ends and the pending id is dropped so it is not tried again on
            // the next list change.
            restoringItemFocus.value = false
            browseMemory.pendingRestoreItemId = null
            // Longer wait before focusing the header, which lives inside the grid as item 0.
            delay(100L)
            runCatching { headerFirstFocus.requestFocus() }
        }
    }

    // Clear is offered for a related result or any active filter.
    val canClear = relatedSearch || !filter.value.isEmpty
    // For example, 120 items under a title sort with any buckets enables the rail; 30 items, or a
    // year sort with its empty bucket list, does not.
    val railEnabled = itemCount > TV_INITIAL_RAIL_THRESHOLD && initialBuckets.isNotEmpty()
    // Whether leaving this screen saves the grid position;
    // LibrarySortSelection.canRestoreBrowsePosition decides from the sort and the rail flag.
    val rememberBrowsePosition =
        !relatedSearch &&
            sort.value.canRestoreBrowsePosition(railEnabled)

    // Saves the grid position when the screen leaves or the flag changes; onDispose uses the flag
    // captured when this effect started.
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
        // Backdrop tracking runs only in normal navigation while a card has focus; rapid mode and
        // header focus leave the backdrop as it is.
        if (!rapidNavigation.value && gridCardFocused.value) {
            // Each focused index change restarts the block; an index that stays focused past the
            // debounce sets the backdrop.
            snapshotFlow { focusedGridIndex.intValue }.collectLatest { selectedIndex ->
                if (selectedIndex !in 0 until itemCount) return@collectLatest
                delay(TV_LIBRARY_BACKDROP_DEBOUNCE_MS)
                backdrop.value =
                    if (library.type == "tv") {
                        // Shows use their thumbnail, while movies prefer art and fall back to the
                        // thumbnail.
                        shows.value.getOrNull(selectedIndex)?.let { graph.imageUrl(library.federatedId, it.thumbUrl) }
                    } else {
                        movies.value.getOrNull(selectedIndex)?.let { graph.imageUrl(library.federatedId, it.artUrl ?: it.thumbUrl) }
                    }
            }
        }
    }

    // The backdrop state is passed as the holder itself, so the background follows every write
    // made above.
    CinematicBackground(backdrop) {
        // The pane receives the state holders and job arrays themselves, not copies; the grid,
        // rail and rapid helpers write through them.
        TvLibraryScreenPane(
            rapidNavigation = rapidNavigation,
            rapidReleaseWatchdogJob = rapidReleaseWatchdogJob,
            rapidKeyHeld = rapidKeyHeld,
            rapidStopRequested = rapidStopRequested,
            rapidFocusJob = rapidFocusJob,
            rapidDirection = rapidDirection,
            itemCount = itemCount,
            rapidTargetIndex = rapidTargetIndex,
            focusedGridIndex = focusedGridIndex,
            itemFocusRequesters = itemRequesters,
            gridFocusJob = gridFocusJob,
            scope = scope,
            gridState = gridState,
            gridCardFocused = gridCardFocused,
            background = backdrop,
            showInitialRail = railEnabled,
            initialBuckets = initialBuckets,
            railFocusRequesters = railRequesters,
            rapidInputFocusRequester = rapidGridFocus,
            resultTitle = resultTitle,
            library = library,
            count = itemCount,
            canClear = canClear,
            filter = filter,
            sort = sort,
            sidebarFocusRequester = sidebarFocusRequester,
            onContentFocused = onContentFocused,
            showFilters = showFilterDialog,
            showSort = showSortDialog,
            relatedResult = relatedSearch,
            onClearRelated = onClearRelated,
            browseMemory = browseMemory,
            loading = isLoading,
            error = error,
            shows = shows,
            movies = movies,
            graph = graph,
            itemBuckets = itemBuckets,
            canRememberBrowsePosition = rememberBrowsePosition,
            onOpenShow = onOpenShow,
            restoringItemFocus = restoringItemFocus,
            restoreTargetIndex = restoreTargetIndex,
            onOpenMovie = onOpenMovie,
            initialFocusRequester = initialFocusRequester,
            entryProxyFocused = entryProxyFocused,
            headerFocusRequester = headerFirstFocus,
            sortFocusRequester = sortButtonFocus,
            clearFocusRequester = clearButtonFocus,
        )
    }

    // The dialog stays composed while the flag is true; applying or dismissing clears it.
    if (showFilterDialog.value) {
        TvLibraryFilterDialog(
            filterFields.value,
            filter.value,
            { field -> ensureFilterFieldLoaded(scope, library, graph, browseMemory, filterFields, field) },
            { updated -> onFilterApplied(relatedSearch, showFilterDialog, onClearRelated, filter, browseMemory, updated) },
            { showFilterDialog.value = false },
        )
    }

    // The sort dialog lists the options for shows or movies according to the library type.
    if (showSortDialog.value) {
        TvLibrarySortDialog(
            library.type == "tv",
            sort.value,
            { order -> onSortSelected(relatedSearch, sort, browseMemory, graph, library, showSortDialog, order) },
            { showSortDialog.value = false },
        )
    }

}

/**
 * Decides how far a scroll must move so a focused child comes into view on the detail pages. A
 * child already fully visible, or one larger than the container that covers it entirely, causes no
 * scroll. Otherwise the scroll moves by the smaller of the two edge gaps. For example, with a 1000
 * px container, a child at 1100 with size 200 gives end 1300 and a scroll of 300, and a child at
 * -50 with size 100 gives a scroll of -50.
 */
private val TvDetailBringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val targetStart = offset
        val targetEnd = offset + size
        return when {
            // Fully inside the container: no scroll.
            targetStart >= 0f && targetEnd <= containerSize -> 0f
            // Spans past both edges: no scroll, since any move would hide another part of it.
            targetStart < 0f && targetEnd > containerSize -> 0f
            // Aligns whichever edge needs the smaller move, the top edge when it is closer.
            abs(targetStart) < abs(targetEnd - containerSize) -> targetStart
            else -> targetEnd - containerSize
        }
    }
}

/**
 * Letter buckets for the initial rail: one label per item, from Chosung.bucketOf of its sort title,
 * and the first index of each run of equal labels. Only a title sort groups items by their initial,
 * so other orders get an empty index and no rail.
 */
internal fun initialIndexedMovies(movies: List<Movie>, order: LibrarySortOrder): TvLibraryInitialIndex =
    initialIndexed(movies.map { it.sortTitle ?: it.title }, order)

/**
 * The same mapping for shows, with sortTitle falling back to title.
 */
internal fun initialIndexedTv(shows: List<ShowSummary>, order: LibrarySortOrder): TvLibraryInitialIndex =
    initialIndexed(shows.map { it.sortTitle ?: it.title }, order)

/**
 * Builds the bucket list. For labels [A, A, B, B, B, C], itemBuckets keeps all six, and
 * initialBuckets becomes (A, 0), (B, 2), (C, 5), one entry per run of equal labels.
 */
private fun initialIndexed(titles: List<String>, order: LibrarySortOrder): TvLibraryInitialIndex {
    // A non-title order returns an empty index, which also disables the rail through railEnabled.
    if (order != LibrarySortOrder.TITLE) return TvLibraryInitialIndex()
    val itemBuckets = titles.map { Chosung.bucketOf(it) }
    // An entry is kept when it is the first item or its label differs from the previous item's
    // label.
    val initialBuckets = itemBuckets.withIndex()
        .filter { (index, label) -> index == 0 || itemBuckets[index - 1] != label }
        .map { (index, label) -> TvInitialBucket(label, index) }
    return TvLibraryInitialIndex(itemBuckets, initialBuckets)
}

/**
 * Moves focus to the card at index. If its requester is registered and accepts focus, nothing else
 * happens. Otherwise the previous focus job is cancelled, the grid is asked to scroll to index + 1
 * (the header is item 0), and the requester is retried every 16 ms up to 12 times, about 190 ms.
 * After that it gives up without focusing anything.
 */
internal fun requestCardFocus(
    itemCount: Int,
    itemFocusRequesters: Map<Int, FocusRequester>,
    gridFocusJob: Array<Job?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    index: Int,
) {
        // Out-of-range indices, including any index in an empty list, are ignored.
        if (index !in 0 until itemCount) {
            return
        }
        val requester = itemFocusRequesters[index]
        // requestFocus reports whether focus moved; runCatching maps any exception to false so the
        // scroll path is tried instead.
        if (requester != null && runCatching { requester.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) {
            return
        }
        // Only the newest request may keep retrying, so an older target cannot steal focus later.
        gridFocusJob[0]?.cancel()
        gridFocusJob[0] = scope.launch {
            // requestScrollToItem does not suspend; it takes effect on the next layout, which is
            // why the loop below waits a frame between attempts.
            gridState.requestScrollToItem(index + 1)
            // The card may not be composed yet; retry once per frame for a limited number of frames.
            repeat(12) {
                // The map is read again on each attempt because the card registers its requester
                // only once it is composed.
                val cardRequester = itemFocusRequesters[index]
                if (cardRequester != null && runCatching { cardRequester.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) {
                    return@launch
                }
                delay(16L)
            }
        }
}

/**
 * Ends rapid navigation and focuses the card at rapidTargetIndex. The watchdog and worker are
 * cancelled, the key is marked released with a stop requested, and rapid mode and direction are
 * reset. The target is then clamped into range and focused, so with 40 items and a target of 45
 * the focus lands on index 39.
 */
internal fun settleRapidCardFocus(
    rapidReleaseWatchdogJob: Array<Job?>,
    rapidFocusJob: Array<Job?>,
    itemCount: Int,
    rapidTargetIndex: IntArray,
    rapidKeyHeld: MutableState<Boolean>,
    rapidStopRequested: MutableState<Boolean>,
    rapidNavigation: MutableState<Boolean>,
    rapidDirection: MutableIntState,
    focusedGridIndex: MutableIntState,
    itemFocusRequesters: Map<Int, FocusRequester>,
    gridFocusJob: Array<Job?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
) {
        // Cleared first so a pending watchdog cannot settle a second time.
        rapidReleaseWatchdogJob[0]?.cancel()
        rapidReleaseWatchdogJob[0] = null
        rapidKeyHeld.value = false
        // Set even though the worker is cancelled next, so a worker still looping sees the stop on
        // its next check.
        rapidStopRequested.value = true
        // Cancelling only signals the worker; its finally block then finds the key released and
        // switches rapid mode off as well.
        rapidFocusJob[0]?.cancel()
        // Switching rapid mode off makes the grid draw full poster cards again, which register the
        // requesters that requestCardFocus needs.
        rapidNavigation.value = false
        rapidDirection.intValue = 0
        // With no items the states are reset but nothing can be focused.
        if (itemCount == 0) {
            return
        }
        val settleIndex = rapidTargetIndex[0].coerceIn(0, itemCount - 1)
        // Recording the index keeps the entry proxy and the backdrop effect in step with the
        // settled card.
        focusedGridIndex.intValue = settleIndex
        requestCardFocus(itemCount, itemFocusRequesters, gridFocusJob, scope, gridState, settleIndex)
}

// Delegate accessors of the rapid-navigation, dialog and sort states.
private fun MutableState<Boolean>.isRapidKeyHeld() = value
private fun MutableState<Boolean>.isRapidStopRequested() = value
private fun MutableState<Boolean>.setRapidStopRequested(v: Boolean) { value = v }
private fun MutableState<Boolean>.setRapidNavigation(v: Boolean) { value = v }
private fun MutableIntState.readRapidDirection() = intValue
private fun MutableIntState.writeRapidDirection(v: Int) { intValue = v }
private fun setRapidKeyHeld(state: MutableState<Boolean>, v: Boolean) { state.value = v }
@JvmName("setRapidNavigationOf")
private fun setRapidNavigation(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setRapidDirection(state: MutableIntState, v: Int) { state.intValue = v }
private fun setFocusedGridIndex(state: MutableIntState, v: Int) { state.intValue = v }
private fun setShowFilters(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setShowSort(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setBrowseFilter(state: MutableState<LibraryBrowseFilter>, v: LibraryBrowseFilter) { state.value = v }
private fun setSort(state: MutableState<LibrarySortSelection>, v: LibrarySortSelection) { state.value = v }
private fun currentSort(state: MutableState<LibrarySortSelection>) = state.value
private fun currentFilterFields(state: MutableState<List<FilterFieldValues>>) = state.value

/**
 * Loads one field's values and stores the returned fields in the dialog state and browse memory,
 * leaving filterFieldsLoaded unchanged.
 */
private suspend fun loadFilterFieldValues(
    library: FederatedLibrary,
    graph: AppGraph,
    key: String,
    browseMemory: TvLibraryBrowseMemory,
    filterFields: MutableState<List<FilterFieldValues>>,
) {
    // Passes the field key so the repository returns values for that field.
    val result =
        if (library.type == "tv") {
            graph.showRepository.filterValues(library.libraryId, library.federatedId, key)
        } else {
            graph.movieRepository.filterValues(library.libraryId, library.federatedId, key)
        }
    // A failed load leaves the field list unchanged, so valuesLoaded stays false and opening the
    // field again retries.
    if (result is Outcome.Ok) {
        filterFields.value = result.value.fields
        browseMemory.filterFields = result.value.fields
    }
}

/**
 * Restarts the release watchdog: if the key still reads as held 650 ms after the last
 * arm, rapid card focus is settled.
 */
internal fun armRapidReleaseWatchdog(
    rapidReleaseWatchdogJob: Array<kotlinx.coroutines.Job?>,
    scope: CoroutineScope,
    rapidKeyHeld: MutableState<Boolean>,
    rapidFocusJob: Array<kotlinx.coroutines.Job?>,
    itemCount: Int,
    rapidTargetIndex: IntArray,
    rapidStopRequested: MutableState<Boolean>,
    rapidNavigation: MutableState<Boolean>,
    rapidDirection: MutableIntState,
    focusedGridIndex: MutableIntState,
    itemFocusRequesters: Map<Int, FocusRequester>,
    gridFocusJob: Array<kotlinx.coroutines.Job?>,
    gridState: LazyGridState,
) {
    // Each call cancels the previous timer, so the 650 ms count always runs from the latest arm.
    rapidReleaseWatchdogJob[0]?.cancel()
    rapidReleaseWatchdogJob[0] = scope.launch {
        delay(TV_RAPID_RELEASE_WATCHDOG_MS)
        // If key release has already cleared rapidKeyHeld, the watchdog ends without touching any
        // state.
        if (rapidKeyHeld.isRapidKeyHeld()) {
            settleRapidCardFocus(
                rapidReleaseWatchdogJob = rapidReleaseWatchdogJob,
                rapidFocusJob = rapidFocusJob,
                itemCount = itemCount,
                rapidTargetIndex = rapidTargetIndex,
                rapidKeyHeld = rapidKeyHeld,
                rapidStopRequested = rapidStopRequested,
                rapidNavigation = rapidNavigation,
                rapidDirection = rapidDirection,
                focusedGridIndex = focusedGridIndex,
                itemFocusRequesters = itemFocusRequesters,
                gridFocusJob = gridFocusJob,
                scope = scope,
                gridState = gridState,
            )
        }
    }
}

/**
 * Sets the rapid [direction] and starts the rapid focus worker unless one is already
 * running. While the key is held and no stop is requested, the worker moves
 * [rapidTargetIndex] six cards in the current direction and scrolls the grid to it,
 * waiting 80 ms after each step and polling every 16 ms when it cannot move.
 */
internal fun startRapidCardFocus(
    itemCount: Int,
    rapidFocusJob: Array<kotlinx.coroutines.Job?>,
    scope: CoroutineScope,
    rapidStopRequested: MutableState<Boolean>,
    rapidDirection: MutableIntState,
    background: MutableState<String?>,
    rapidTargetIndex: IntArray,
    gridState: LazyGridState,
    rapidNavigation: MutableState<Boolean>,
    rapidKeyHeld: MutableState<Boolean>,
    direction: Int,
) {
    // A zero direction or an empty list starts nothing.
    if (direction == 0 || itemCount == 0) return
    // The stop flag is cleared before the early return below, so an already running worker keeps
    // looping after a new press.
    rapidStopRequested.setRapidStopRequested(false)
    // Written before the early return, so a running worker takes up a changed direction on its
    // next step.
    rapidDirection.writeRapidDirection(direction)
    if (rapidFocusJob[0]?.isActive == true) return
    // Started lazily so the job is stored before its body runs.
    val worker = scope.launch(start = CoroutineStart.LAZY) {
        // Rapid mode makes the grid draw RapidPosterCard placeholders, and clearing the backdrop
        // drops the image of the card left behind.
        rapidNavigation.setRapidNavigation(true)
        background.value = null
        try {
            // Starts from the last target, clamped in case the list shrank.
            var targetIndex = rapidTargetIndex[0].coerceIn(0, itemCount - 1)
            while (rapidKeyHeld.isRapidKeyHeld() && !rapidStopRequested.isRapidStopRequested()) {
                val currentDirection = rapidDirection.readRapidDirection()
                // For example, with 14 items, target 10 and direction +1, the next index is 16
                // clamped to 13; from 13 the next step clamps to 13 again.
                val nextIndex = (targetIndex + currentDirection * TV_LIBRARY_COLUMNS).coerceIn(0, itemCount - 1)
                // At the first or last row the target cannot move, so the worker polls every 16 ms
                // for a direction change or a release.
                if (nextIndex == targetIndex) {
                    delay(16L)
                    continue
                }
                // Scroll the grid to the rapid target; focus itself is not moved here.
                gridState.requestScrollToItem(nextIndex + 1)
                targetIndex = nextIndex
                // Published each step so settleRapidCardFocus focuses the card the grid has
                // scrolled to.
                rapidTargetIndex[0] = targetIndex
                // 80 ms per row, so a held key passes about 12 rows, or 75 cards, per second.
                delay(80L)
            }
        } finally {
            // Shared state is reset only if this worker is still the registered one; a newer
            // worker registered after this one was cancelled keeps its own state.
            if (rapidFocusJob[0] === coroutineContext[Job]) {
                var restoreRichCards = true
                // Leaving the loop with the key still held and no stop requested means the worker
                // was cancelled, so rapid mode stays on rather than restoring the poster cards.
                if (rapidKeyHeld.isRapidKeyHeld() && !rapidStopRequested.isRapidStopRequested()) {
                    restoreRichCards = false
                }
                rapidDirection.writeRapidDirection(0)
                if (restoreRichCards) {
                    rapidNavigation.setRapidNavigation(false)
                }
                rapidStopRequested.setRapidStopRequested(false)
                // Clearing the slot lets the next press start a fresh worker.
                rapidFocusJob[0] = null
            }
        }
    }
    rapidFocusJob[0] = worker
    worker.start()
}

/**
 * Runs when a rail letter gains focus: cancels focus, watchdog and rapid jobs, leaves rapid mode
 * and points both the rapid target and the focused index at the bucket's first card. It then
 * scrolls so that card's row sits in the middle of the viewport. Focus itself stays on the rail.
 */
internal fun onInitialBucketFocus(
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
    gridFocusJob[0]?.cancel()
    rapidReleaseWatchdogJob[0]?.cancel()
    rapidFocusJob[0]?.cancel()
    setRapidKeyHeld(rapidKeyHeld, false)
    setRapidNavigation(rapidNavigation, false)
    setRapidDirection(rapidDirection, 0)
    rapidTargetIndex[0] = bucket.firstIndex
    setFocusedGridIndex(focusedGridIndex, bucket.firstIndex)
    val layoutInfo = gridState.layoutInfo
    // Center the bucket's row in the viewport, using a visible card's height as the row height.
    val sampleHeight = layoutInfo.visibleItemsInfo.firstOrNull { it.index > 0 }?.size?.height ?: 0
    val viewportHeight = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    // For example, a 900 px viewport and a 300 px card give an inset of 300 px; a card taller than
    // the viewport clamps the inset to 0.
    val centeringInset = ((viewportHeight - sampleHeight) / 2).coerceAtLeast(0)
    // A negative offset places the item below the viewport top by the inset, which centres its
    // row.
    gridState.requestScrollToItem(
        index = bucket.firstIndex + 1,
        scrollOffset = -centeringInset
    )
}

/**
 * Moves focus from the rail into the grid at the first card of the bucket, using the same
 * scroll-and-retry path as every other card focus.
 */
internal fun onInitialBucketInView(
    itemCount: Int,
    itemFocusRequesters: Map<Int, FocusRequester>,
    gridFocusJob: Array<Job?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    bucket: TvInitialBucket
) {
    requestCardFocus(itemCount, itemFocusRequesters, gridFocusJob, scope, gridState, bucket.firstIndex)
}

/**
 * Loads a field's values on demand: unknown keys and fields already loaded return at once, and
 * otherwise the load runs on the screen's scope so it survives the dialog being recomposed.
 */
private fun ensureFilterFieldLoaded(
    scope: CoroutineScope,
    library: FederatedLibrary,
    graph: AppGraph,
    browseMemory: TvLibraryBrowseMemory,
    filterFields: MutableState<List<FilterFieldValues>>,
    key: String
) {
    val field = currentFilterFields(filterFields).firstOrNull { it.key == key } ?: return
    if (field.valuesLoaded) return
    scope.launch {
        loadFilterFieldValues(library, graph, key, browseMemory, filterFields)
    }
}

/**
 * Applies a filter from the dialog or the clear button. An empty filter on a related result closes
 * the dialog and calls onClearRelated instead of storing anything. Any other filter replaces the
 * current one, which changes queryKey and triggers a reload, and only the plain library writes it
 * into browseMemory.
 */
private fun onFilterApplied(
    relatedResult: Boolean,
    showFilters: MutableState<Boolean>,
    onClearRelated: () -> Unit,
    filter: MutableState<LibraryBrowseFilter>,
    browseMemory: TvLibraryBrowseMemory,
    updated: LibraryBrowseFilter
) {
    if (updated.isEmpty && relatedResult) {
        setShowFilters(showFilters, false)
        onClearRelated()
    } else {
        setBrowseFilter(filter, updated)
        if (!relatedResult) browseMemory.filter = updated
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
    order: LibrarySortOrder
) {
    // The new selection comes from LibrarySortSelection.select applied to the current one.
    setSort(sort, currentSort(sort).select(order))
    // Related results change the sort for this view only; the plain library stores it in memory
    // and in the per-library preference store.
    if (!relatedResult) {
        browseMemory.sort = currentSort(sort)
        graph.libraryPreferenceStore.setBrowseSort(library.federatedId, currentSort(sort))
        // Any sort other than title ascending cannot restore a position, so the saved index,
        // offset and focused ids are cleared and the next visit starts at the top.
        if (currentSort(sort).order != LibrarySortOrder.TITLE ||
            currentSort(sort).direction != SortDirection.ASC
        ) {
            browseMemory.firstVisibleItemIndex = 0
            browseMemory.firstVisibleItemScrollOffset = 0
            browseMemory.focusedItemId = null
            browseMemory.pendingRestoreItemId = null
            browseMemory.positionRestorable = false
        }
    }
    // The dialog closes after either path.
    setShowSort(showSort, false)
}

// Library browse header: the title row with its count and kind label,
// and the filter, sort and clear focus cards.
@Composable
private fun TvLibraryBrowseHeader(
    title: String,
    count: Int,
    isShow: Boolean,
    canClear: Boolean,
    filter: LibraryBrowseFilter,
    sort: LibrarySortSelection,
    initialFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    sortFocusRequester: FocusRequester,
    clearFocusRequester: FocusRequester,
    onContentFocused: () -> Unit,
    onOpenFilters: () -> Unit,
    onOpenSort: () -> Unit,
    onClear: () -> Unit,
) {
    // Two rows: the title with its item count and kind label, then the filter, sort and optional
    // clear cards.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 82.dp, bottom = 1.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        color = tvText,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .height(38.dp)
                            .widthIn(max = 600.dp),
                    )
                    // The item count shown after the title.
                    Text(
                        text = "${count}개",
                        color = tvMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .padding(start = 12.dp, top = 2.dp),
                    )
                }
                // The kind label follows isShow.
                Text(
                    text = if (isShow) "TV 쇼" else "영화",
                    color = tvMuted,
                    fontSize = 11.sp,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The filter card is the header's first focus target; LEFT goes to the sidebar and UP
            // is cancelled so focus cannot leave the screen upward.
            TvFocusableCard(
                onClick = onOpenFilters,
                modifier = Modifier
                    .width(112.dp)
                    .height(34.dp)
                    .focusRequester(initialFocusRequester)
                    .focusProperties { left = sidebarFocusRequester; up = FocusRequester.Cancel },
                onFocused = { if (it) onContentFocused() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.FilterList, contentDescription = null, tint = tvText, modifier = Modifier.size(16.dp))
                    // Once a filter is active, the label adds the number of active values.
                    Text(
                        text = if (filter.isEmpty) "필터" else "필터 ${filter.activeCount}",
                        color = tvText,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
            // UP is cancelled here as well; LEFT and RIGHT use the default search along the row.
            TvFocusableCard(
                onClick = onOpenSort,
                modifier = Modifier
                    .width(188.dp)
                    .height(34.dp)
                    .focusRequester(sortFocusRequester)
                    .focusProperties { up = FocusRequester.Cancel },
                onFocused = { if (it) onContentFocused() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Sort, contentDescription = null, tint = tvText, modifier = Modifier.size(16.dp))
                    Text(sort.order.label, color = tvText, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
                    // Arrow shows the sort direction, up for ascending.
                    Text(
                        if (sort.direction == SortDirection.ASC) "  ↑" else "  ↓",
                        color = tvCyan,
                        fontSize = 12.sp,
                    )
                }
            }
            // The weighted spacer pushes the clear card to the far end of the row.
            Spacer(Modifier.weight(1f))
            // Shown only when clearing would change anything; see canClear.
            if (canClear) {
                TvFocusableCard(
                    onClick = onClear,
                    modifier = Modifier
                        .size(34.dp)
                        .focusRequester(clearFocusRequester)
                        .focusProperties { left = sortFocusRequester; up = FocusRequester.Cancel },
                    corner = 17.dp,
                    focusColor = tvOrange,
                    onFocused = { if (it) onContentFocused() },
                ) {
                    clearResultsIcon(this, it)
                }
            }
        }
    }
}

/**
 * Grid content: the browse header as the full-width item 0, then the loading, error or empty
 * message, or one poster card per item. Cards sit at grid index + 1, which every scroll relies on.
 * While rapid navigation runs, light placeholders replace the posters.
 */
internal fun tvLibraryGridContent(
    library: FederatedLibrary,
    resultTitle: String?,
    count: Int,
    canClear: Boolean,
    headerFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    sortFocusRequester: FocusRequester,
    clearFocusRequester: FocusRequester,
    gridCardFocused: MutableState<Boolean>,
    onContentFocused: () -> Unit,
    showFilters: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
    relatedResult: Boolean,
    onClearRelated: () -> Unit,
    filter: MutableState<LibraryBrowseFilter>,
    browseMemory: TvLibraryBrowseMemory,
    sort: MutableState<LibrarySortSelection>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    shows: MutableState<List<ShowSummary>>,
    movies: MutableState<List<Movie>>,
    graph: AppGraph,
    railFocusRequesters: Map<String, FocusRequester>,
    itemBuckets: List<String>,
    showInitialRail: Boolean,
    itemFocusRequesters: MutableMap<Int, FocusRequester>,
    canRememberBrowsePosition: Boolean,
    onOpenShow: (ShowSummary) -> Unit,
    rapidTargetIndex: IntArray,
    focusedGridIndex: MutableIntState,
    restoringItemFocus: MutableState<Boolean>,
    restoreTargetIndex: MutableIntState,
    rapidNavigation: MutableState<Boolean>,
    onOpenMovie: (Movie) -> Unit,
    gridScope: LazyGridScope,
) = with(gridScope) {
    // Span that takes every column, used for the header and the single message items.
    val fullLine: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    // The header is always grid item 0, which is why every card scroll targets index + 1.
    item(span = fullLine) {
        TvLibraryBrowseHeader(
            title = resultTitle ?: library.name,
            count = count,
            isShow = library.type == "tv",
            canClear = canClear,
            filter = filter.value,
            sort = sort.value,
            initialFocusRequester = headerFocusRequester,
            sidebarFocusRequester = sidebarFocusRequester,
            sortFocusRequester = sortFocusRequester,
            clearFocusRequester = clearFocusRequester,
            // Focus on the header means no card holds focus, so the next DOWN enters the grid.
            onContentFocused = { gridCardFocused.value = false; onContentFocused() },
            onOpenFilters = { showFilters.value = true },
            onOpenSort = { showSort.value = true },
            onClear = { onFilterApplied(relatedResult, showFilters, onClearRelated, filter, browseMemory, LibraryBrowseFilter.EMPTY) },
        )
    }
    val isShow = library.type == "tv"
    // The branches are checked in order: loading, then error, then an empty list, then the items.
    when {
        loading.value -> item(span = fullLine, content = libraryGridLoadingItem)
        error.value != null -> item(span = fullLine) {
            // The error box has a fixed height, so the message sits at the same place whatever the
            // grid size.
            Box(Modifier.fillMaxWidth().height(260.dp)) { TvMessage(error.value.orEmpty()) }
        }
        isShow && shows.value.isEmpty() -> item(span = fullLine, content = libraryGridNoShowsItem)
        !isShow && movies.value.isEmpty() -> item(span = fullLine, content = libraryGridNoMoviesItem)
        // Item indices match list indices, which is what the requester map, the rail buckets and
        // the rapid target all use.
        isShow -> itemsIndexed(shows.value) { index, show ->
            if (rapidNavigation.value) {
                // The placeholder creates no requester and no focus properties, so while rapid
                // mode is on no card can take focus.
                RapidPosterCard(show.title)
            } else {
                // A requester remembered per composed item, which the effect below registers in
                // the shared map under this index.
                val requester = remember { FocusRequester() }
                // Keyed on the requester and index, so an item recomposed at another index
                // registers again under the new index.
                DisposableEffect(requester, index, effect = TvLibraryShowFocusEffect(itemFocusRequesters, index, requester))
                // The rail requester for this card's letter; null when there are no buckets or no
                // rail entry for the label.
                val bucketRequester = itemBuckets.getOrNull(index)?.let { railFocusRequesters[it] }
                // Only the last card of a row moves RIGHT to its letter on the rail.
                val canMoveToRail = showInitialRail && bucketRequester != null && (index % TV_LIBRARY_COLUMNS == TV_LIBRARY_COLUMNS - 1 || index == count - 1)
                PosterCard(
                    title = show.title,
                    subtitle = libraryPosterSubtitle(sort.value.order, show.year, show.addedAt),
                    imageUrl = graph.imageUrl(library.federatedId, show.thumbUrl),
                    onClick = TvLibraryOpenShowAction(browseMemory, show, onOpenShow, canRememberBrowsePosition),
                    modifier = Modifier
                        .focusRequester(requester)
                        .focusProperties(TvLibraryShowFocusProperties(index, sidebarFocusRequester, canMoveToRail, bucketRequester)),
                    onFocused = TvLibraryGridFocusListener(library, index, rapidTargetIndex, browseMemory, canRememberBrowsePosition, show.id, onContentFocused, gridCardFocused, focusedGridIndex, restoringItemFocus, restoreTargetIndex),
                    imageAspectRatio = 2f / 3f,
                )
            }
        }
        else -> itemsIndexed(movies.value) { index, movie ->
            if (rapidNavigation.value) {
                RapidPosterCard(movie.title)
            } else {
                val requester = remember { FocusRequester() }
                DisposableEffect(requester, index, effect = TvLibraryMovieFocusEffect(itemFocusRequesters, index, requester))
                val bucketRequester = itemBuckets.getOrNull(index)?.let { railFocusRequesters[it] }
                // Same row-end rule as for shows.
                val canMoveToRail = showInitialRail && bucketRequester != null && (index % TV_LIBRARY_COLUMNS == TV_LIBRARY_COLUMNS - 1 || index == count - 1)
                PosterCard(
                    title = movie.title,
                    subtitle = libraryPosterSubtitle(sort.value.order, movie.year, movie.addedAt),
                    imageUrl = graph.imageUrl(library.federatedId, movie.thumbUrl),
                    onClick = TvLibraryOpenMovieAction(browseMemory, movie, onOpenMovie, canRememberBrowsePosition),
                    modifier = Modifier
                        .focusRequester(requester)
                        .focusProperties(TvLibraryMovieFocusProperties(index, sidebarFocusRequester, canMoveToRail, bucketRequester)),
                    onFocused = TvLibraryGridFocusListener(library, index, rapidTargetIndex, browseMemory, canRememberBrowsePosition, movie.id, onContentFocused, gridCardFocused, focusedGridIndex, restoringItemFocus, restoreTargetIndex),
                    imageAspectRatio = 2f / 3f,
                )
            }
        }
    }
}

// Placeholder poster: an empty 2:3 tile with the title underneath.
@Composable
private fun RapidPosterCard(
    title: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the same 2:3 ratio as the poster images, so rows change little in height when rapid
        // mode swaps cards.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(Color(0xFF182330), RoundedCornerShape(8.dp)),
        )
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = tvText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Vertical letter rail beside the grid. It tracks the focused letter index, reset whenever the
 * label list changes, and passes that index with the scroll state to the content. The content
 * picks a fixed or scrolling layout, and focusGroup makes the whole rail one group for focus
 * search.
 */
@Composable
internal fun TvInitialRail(
    buckets: List<TvInitialBucket>,
    focusRequesters: Map<String, FocusRequester>,
    onSelect: (TvInitialBucket) -> Unit,
    onRequestGrid: (TvInitialBucket) -> Unit,
) {
    val railScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val labels = buckets.map { it.label }
    // The focused index resets whenever the set of labels changes.
    val focusedRailIndexState = remember(labels) { mutableIntStateOf(0) }
    val focusedRailIndex by focusedRailIndexState

    BoxWithConstraints(
        modifier = Modifier
            .width(34.dp)
            .fillMaxHeight()
            .padding(start = 6.dp, top = 66.dp, bottom = 20.dp)
            .clipToBounds()
            .focusGroup(),
    ) {
        val focusIndex = focusedRailIndex.coerceIn(0, (buckets.size - 1).coerceAtLeast(0))
        val focusLabel = buckets.getOrNull(focusIndex)?.label
        // The content reads and writes the focused index holder directly, so rail key handling and
        // focus changes stay in sync.
        TvInitialRailContent(buckets, railScroll, focusedRailIndexState, scope, focusRequesters, onRequestGrid, onSelect)
    }
}

// Lays out the rail items either in a fixed column when they fit the viewport,
// or in a scrolling box otherwise.
@Composable
private fun BoxWithConstraintsScope.TvInitialRailContent(
    buckets: List<TvInitialBucket>,
    scrollState: ScrollState,
    focusedRailIndex: MutableIntState,
    scope: CoroutineScope,
    focusRequesters: Map<String, FocusRequester>,
    onRequestGrid: (TvInitialBucket) -> Unit,
    onSelect: (TvInitialBucket) -> Unit,
) {
    // Fixed item height, used both to decide whether the rail fits and to compute scroll offsets.
    val itemHeight = 18.dp
    // For example, 20 letters need 360 dp, so a rail with at least 360 dp available lays them out
    // without scrolling.
    val fitsWithoutScrolling = itemHeight * buckets.size <= maxHeight
    val density = LocalDensity.current
    // Pixel values for the scroll math, which works on ScrollState pixel positions.
    val itemHeightPx = with(density) { itemHeight.toPx() }
    val viewportHeightPx = with(density) { maxHeight.toPx() }

    // When everything fits, letters are spread evenly, there is no key handler, and default focus
    // search moves between them.
    if (fitsWithoutScrolling) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            railItems(
                buckets = buckets,
                itemHeight = itemHeight,
                onRequestGrid = onRequestGrid,
                focusRequesters = focusRequesters,
                focusedRailIndex = focusedRailIndex,
                fitsWithoutScrolling = fitsWithoutScrolling,
                itemHeightPx = itemHeightPx,
                scrollState = scrollState,
                viewportHeightPx = viewportHeightPx,
                scope = scope,
                onSelect = onSelect,
            )
        }
    } else {
        // Remembered on everything it reads, so the handler is rebuilt only when the layout or
        // letters change.
        val onKeyEvent: (KeyEvent) -> Boolean = remember(
            buckets,
            focusedRailIndex,
            scope,
            fitsWithoutScrolling,
            itemHeightPx,
            scrollState,
            viewportHeightPx,
            focusRequesters,
        ) {
            // Moves rail focus with the D-pad and keeps the focused item in view.
            { event ->
                val step = when {
                    // Only key-down events move focus; key-up and other keys pass through.
                    event.type != KeyEventType.KeyDown -> 0
                    event.key == Key.DirectionDown -> 1
                    event.key == Key.DirectionUp -> -1
                    else -> 0
                }
                val next = focusedRailIndex.intValue + step
                // Steps past either end are not consumed, so the default focus search decides
                // where focus goes.
                if (step == 0 || next !in buckets.indices) {
                    false
                } else {
                    // The index is updated before focus moves, so the onFocusChanged scroll in
                    // railItems and this scroll both use the same target.
                    focusedRailIndex.intValue = next
                    focusRequesters[buckets[next].label]?.requestFocus()
                    scope.launch {
                        scrollState.animateScrollTo(
                            tvInitialRailScrollOffsetFor(
                                fitsWithoutScrolling = fitsWithoutScrolling,
                                itemHeightPx = itemHeightPx,
                                scrollState = scrollState,
                                viewportHeightPx = viewportHeightPx,
                                index = next,
                            ),
                        )
                    }
                    // Consumed, so the default focus search does not move focus a second time.
                    true
                }
            }
        }

        // The key handler sits on the scrolling box, so it sees UP and DOWN before the focused
        // letter does.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .onPreviewKeyEvent(onKeyEvent),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                railItems(
                    buckets = buckets,
                    itemHeight = itemHeight,
                    onRequestGrid = onRequestGrid,
                    focusRequesters = focusRequesters,
                    focusedRailIndex = focusedRailIndex,
                    fitsWithoutScrolling = fitsWithoutScrolling,
                    itemHeightPx = itemHeightPx,
                    scrollState = scrollState,
                    viewportHeightPx = viewportHeightPx,
                    scope = scope,
                    onSelect = onSelect,
                )
            }
        }
    }
}

// Scroll position that brings the item at [index] fully into view.
private fun tvInitialRailScrollOffsetFor(
    fitsWithoutScrolling: Boolean,
    itemHeightPx: Float,
    scrollState: ScrollState,
    viewportHeightPx: Float,
    index: Int,
): Int {
    // A rail that fits never scrolls.
    if (fitsWithoutScrolling) return 0
    // For example, with 45 px items, a 400 px viewport scrolled to 0 and index 10, the item spans
    // 450 to 495, so the result is 95. With the viewport at 200 and index 3, the top at 135 is
    // above the viewport and the result is 135.
    val itemTop = index * itemHeightPx
    val itemBottom = itemTop + itemHeightPx
    val viewportTop = scrollState.value.toFloat()
    val viewportBottom = viewportTop + viewportHeightPx
    return when {
        itemTop < viewportTop -> itemTop
        // Scrolls just far enough to bring the bottom edge in; items already visible keep the
        // current position.
        itemBottom > viewportBottom -> itemBottom - viewportHeightPx
        else -> viewportTop
    }.coerceAtLeast(0f).roundToInt()
}

/**
 * Emits one clickable box per bucket. Each box takes focus through the bucket's requester when one
 * exists, records its index as the focused rail index and, in the scrolling layout, scrolls itself
 * into view. LEFT is always consumed so focus never leaves the rail by default search.
 */
@Composable
private fun railItems(
buckets: List<TvInitialBucket>,
itemHeight: Dp,
onRequestGrid: (TvInitialBucket) -> Unit,
focusRequesters: Map<String, FocusRequester>,
focusedRailIndex: MutableIntState,
fitsWithoutScrolling: Boolean,
itemHeightPx: Float,
scrollState: ScrollState,
viewportHeightPx: Float,
scope: CoroutineScope,
onSelect: (TvInitialBucket) -> Unit,
) {
buckets.forEachIndexed { index, bucket ->
var railFocused by remember(bucket.label) { mutableStateOf(false) }
// Null when the map has no entry for the label; such a box can still be focused by default search
// but cannot be targeted by a grid card.
val requester = focusRequesters[bucket.label]
Box(
modifier = Modifier
  .fillMaxWidth()
  .height(itemHeight)
  .onPreviewKeyEvent { event ->
  // D-pad left is consumed here; only the first key-down hands off to the grid.
  if (event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT) {
    // Only the first key-down hands off, so holding LEFT moves into the grid once instead of on
    // every repeat.
    if (event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN && event.nativeKeyEvent.repeatCount == 0) {
      onRequestGrid(bucket)
    }
    // Every LEFT event, including repeats and key-up, is consumed.
    true
  } else {
    false
  }
}
  .then(requester?.let { Modifier.focusRequester(it) } ?: Modifier)
  .onFocusChanged {
  railFocused = it.isFocused
  // Keeps the key handler's index in step when focus arrives by other routes, such as a grid card
  // moving RIGHT.
  if (it.isFocused) focusedRailIndex.intValue = index
  if (it.isFocused && !fitsWithoutScrolling) {
    val targetOffset = tvInitialRailScrollOffsetFor(fitsWithoutScrolling, itemHeightPx, scrollState, viewportHeightPx, index)
    // Skips launching an animation when the target equals the current position.
    if (targetOffset != scrollState.value) {
      scope.launch { scrollState.animateScrollTo(targetOffset) }
    }
  }
}
  .clickable { onSelect(bucket) },
contentAlignment = Alignment.Center,
) {
// Focused letters are drawn orange and bold; the others use dimmed text.
Text(
text = bucket.label,
  color = if (railFocused) TvOrange else TvText.copy(alpha = 0.82f),
  fontSize = 10.sp,
  fontWeight = if (railFocused) FontWeight.ExtraBold else FontWeight.SemiBold,
  lineHeight = 11.sp,
  maxLines = 1,
)
}
}
}

/**
 * Returns (value, label) pairs for a field. Rating fields give five thresholds per source, 90 down
 * to 50 for sources with a scale of 100 or more and 9 down to 5 otherwise. A source with value v
 * and scale 10 yields "v:gte:9" through "v:gte:5". Language fields are sorted and labelled by
 * languageDisplayName or the upper-cased code, and every other field uses each value as its own
 * label.
 */
private fun tvFilterOptions(field: FilterFieldValues): List<Pair<String, String>> =
when (field.key) {
  "rating" -> field.ratingSources.flatMap { source ->
  val thresholds = if (source.scale >= 100) listOf(90, 80, 70, 60, 50) else listOf(9, 8, 7, 6, 5)
  // Five pairs per rating source, so two sources give ten options.
  thresholds.map { threshold ->
  "${source.value}:gte:$threshold" to "${source.label} ${threshold}점 이상"
}
}
  "dub", "subtitle_lang", "audio_lang" -> sortedLanguageValues(field.values).map {
  // Codes with no display name show upper-cased, so "xx" becomes "XX".
  it to (languageDisplayName(it) ?: it.uppercase())
}
  else -> field.values.map { it to it }
}

/**
 * Filter dialog: keeps a draft of the selection, reset when the applied filter changes, and an
 * active field key that starts empty. The options of the active field are derived, and the content
 * edits the draft and passes it to onApply only on the apply card.
 */
@Composable
private fun TvLibraryFilterDialog(
    fields: List<FilterFieldValues>,
    current: LibraryBrowseFilter,
    onLoadField: (String) -> Unit,
    onApply: (LibraryBrowseFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed only when the field list changes, such as after a field's values arrive.
    val visibleFields = remember(fields) { fields.filterNot { it.key in hiddenTvFilterFields } }
    // The draft is a copy of the current filter; edits stay local until applied.
    val draft = remember(current) { mutableStateOf(current) }
    val activeKey = remember { mutableStateOf<String?>(null) }
    // The field whose values are currently being picked, if any.
    val active = visibleFields.firstOrNull { it.key == activeKey.value }
    // Recomputed when the active field changes, including when its loaded version replaces it in
    // the list.
    val options = remember(active) { active?.let(::tvFilterOptions).orEmpty() }
    Dialog(onDismissRequest = onDismiss) {
        // Picking a field makes it the active one and loads its values.
        tvLibraryFilterDialogContent(visibleFields, draft, { field -> activeKey.value = field.key; onLoadField(field.key) }, activeKey, active, options, onApply)
    }
}

/**
 * A field row; the active field focuses in orange, the others in blue.
 */
@Composable
private fun TvLibraryFilterField(
    field: FilterFieldValues,
    isActive: Boolean,
    selectedCount: Int,
    onClick: () -> Unit,
) {
    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(38.dp),
        focusColor = if (isActive) tvOrange else tvBlue,
    ) { focused -> TvFilterFieldCard(field, selectedCount, focused) }
}

/**
 * An option row; TvFilterValueCard draws the picked state.
 */
@Composable
private fun TvLibraryFilterOption(
    value: String,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(38.dp),
    ) { focused -> TvFilterValueCard(label, picked = selected, focused) }
}

/**
 * Dialog body: field list on the left, the active field's options on the right, reset and apply
 * cards at the bottom. Clicking a field calls onLoadField, which in TvLibraryFilterDialog makes it
 * active and loads its values.
 */
@Composable
fun tvLibraryFilterDialogContent(
    visibleFields: List<FilterFieldValues>,
    draft: MutableState<LibraryBrowseFilter>,
    onLoadField: (FilterFieldValues) -> Unit,
    activeKey: MutableState<String?>,
    active: FilterFieldValues?,
    options: List<Pair<String, String>>,
    onApply: (LibraryBrowseFilter) -> Unit
) {
    Column(
        modifier = Modifier
            .width(690.dp)
            .height(430.dp)
            .background(Color(0xFF0D1620), RoundedCornerShape(14.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("필터", color = tvText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("카테고리를 고른 뒤 원하는 값을 여러 개 선택하세요.", color = tvMuted, fontSize = 12.sp)
        // The weighted row takes the height left after the title lines and the button row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 14.dp),
            verticalAlignment = Alignment.Top
        ) {
            LazyColumn(
                modifier = Modifier
                    .width(205.dp)
                    .fillMaxHeight()
                    .padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Keyed by field key; each row shows how many values the draft selects for that
                // field.
                items(visibleFields, key = { it.key }) { field ->
                    TvLibraryFilterField(
                        field = field,
                        isActive = activeKey.value == field.key,
                        selectedCount = draft.value.selected(field.key).size,
                        onClick = { onLoadField(field) }
                    )
                }
            }
            // The right panel shows a hint, a loading state, an empty message or the option list.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.24f), RoundedCornerShape(10.dp))
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Checked in order: no active field, values not loaded yet, nothing to pick, then
                // the options.
                when {
                    active == null -> TvMessage("왼쪽 분류에서 확인을 누르면 항목을 불러옵니다.")
                    !active.valuesLoaded -> TvLoading("필터 값 불러오는 중…")
                    options.isEmpty() -> TvMessage("선택할 수 있는 값이 없습니다.")
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keyed by option value; the selected flag is read from the draft on each
                        // composition.
                        items(options, key = { it.first }) { (value, label) ->
                            TvLibraryFilterOption(
                                value = value,
                                label = label,
                                selected = draft.value.selected(active.key).contains(value),
                                onClick = TvFilterValueToggle(active, draft.value.selected(active.key).contains(value), value, draft)
                            )
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            // Reset applies an empty filter at once instead of clearing the draft, so on a related
            // result it also clears the related view.
            TvFocusableCard(
                onClick = { onApply(LibraryBrowseFilter.EMPTY) },
                modifier = Modifier.width(92.dp).height(36.dp),
                content = filterResetLabel
            )
            // Apply passes the draft as it stands, including fields the user never opened.
            TvFocusableCard(
                onClick = { tvLibraryFilterApply(onApply, draft) },
                modifier = Modifier.width(92.dp).height(36.dp),
                focusColor = tvOrange,
                content = filterApplyLabel
            )
        }
    }
}

/**
 * Sort dialog: one card per order offered for shows or movies. The current order is drawn orange
 * with its direction, and a click hands the chosen order to onSelect.
 */
@Composable
private fun TvLibrarySortDialog(
    isShow: Boolean,
    current: LibrarySortSelection,
    onSelect: (LibrarySortOrder) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier =
                Modifier
                    .width(390.dp)
                    .background(Color(0xFF0D1620), RoundedCornerShape(14.dp))
                    .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "정렬",
                color = TvText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // The list of orders depends on whether the library holds shows.
            LibrarySortOrder.options(isShow).forEach { order ->
                val selected = order == current.order
                TvFocusableCard(
                    onClick = { onSelect(order) },
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                    focusColor = if (selected) TvOrange else TvBlue,
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(order.label, color = TvText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Only the current order shows its direction.
                        if (selected) {
                            Text(
                                if (current.direction == SortDirection.ASC) "오름차순 ↑" else "내림차순 ↓",
                                color = TvOrange,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Passes the filter currently being edited to the apply callback.
private fun tvLibraryFilterApply(onApply: (LibraryBrowseFilter) -> Unit, draft: MutableState<LibraryBrowseFilter>) =
    onApply(draft.value)

/**
 * Movie detail page. Effects keyed on the movie id load the detail, progress, playlist membership,
 * versions and a playback decision for the badge. Progress is reloaded after a playback session
 * ends. Once the detail arrives, the play button is focused, and a long press on it can open the
 * version picker.
 */
@Composable
fun TvMovieDetailScreen(
    graph: AppGraph,
    library: FederatedLibrary,
    movie: Movie,
    onBack: () -> Unit,
    onContentFocused: () -> Unit,
    onPlay: (Movie, MovieDetail, PlaybackVersionOption?) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit = { _, _, _, _ -> },
    onFilter: (String, String) -> Unit = { _, _ -> },
    onActorPpkey: (String, String) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    // These values are keyed on movie.id, so they reset when another movie is shown while the
    // screen stays composed.
    // The holders are kept as objects because the content functions read and write them; the
    // delegates below are the same states under their plain names.
    val detailState = remember(movie.id) { mutableStateOf<MovieDetail?>(null) }
    val decidedBadgeSourceState = remember(movie.id) { mutableStateOf<PlaybackSource?>(null) }
    val decidedPlaybackInfoState = remember(movie.id) { mutableStateOf<PlaybackInfoDto?>(null) }
    val errorState = remember(movie.id) { mutableStateOf<String?>(null) }
    val playlistMessageState = remember { mutableStateOf<String?>(null) }
    val progressState = remember(movie.id) { mutableStateOf<ProgressDto?>(null) }
    val playlistItemIdState = remember(movie.id) { mutableStateOf<Long?>(null) }
    val versionsState = remember(movie.id) { mutableStateOf<List<PlaybackVersionOption>>(emptyList()) }
    val showVersionsState = remember(movie.id) { mutableStateOf(false) }
    var detail by detailState
    var decidedBadgeSource by decidedBadgeSourceState
    var decidedPlaybackInfo by decidedPlaybackInfoState
    var error by errorState
    var progress by progressState
    var playlistItemId by playlistItemIdState
    var versions by versionsState
    var showVersions by showVersionsState
    // Remembers whether a session was seen, so only the end of one triggers a progress reload.
    var playbackWasActive by remember(movie.id) { mutableStateOf(false) }
    // Collected with the lifecycle, so the session value is not collected while the screen is
    // stopped.
    val playbackSession by graph.videoSessionController.session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val playFocusRequester = remember { FocusRequester() }
    val detailScrollState = rememberScrollState()
    // Snapshot for this composition; the effects below key on it.
    val current = detail

    LaunchedEffect(movie.id) {
        val result = graph.movieRepository.detail(
            libraryId = library.libraryId,
            movieId = movie.id,
            federatedId = library.federatedId,
        )
        when (result) {
            is Outcome.Ok -> {
                detail = result.value
                // Logs each list source and each detail part as
                // partId:resolution:normalizedResolutionClass.
                Log.d(
                    "MaruDetailMedia",
                    "movie=${movie.id} " +
                        "listSources=${movie.sources.joinToString { "${it.partId}:${it.resolution}:${it.normalizedResolutionClass}" }} " +
                        "detailParts=${result.value.parts.joinToString { "${it.partId}:${it.resolution}:${it.normalizedResolutionClass}" }}",
                )
            }
            is Outcome.Err -> error = errorText(result.error)
        }
    }
    LaunchedEffect(movie.id, library.federatedId, movie.libraryViewId, library.libraryViewId) {
        val result = graph.progressRepository.progress(
            metadataItemId = movie.id,
            federatedId = library.federatedId,
            libraryViewId = movie.libraryViewId ?: library.libraryViewId,
        )
        // Any failure leaves progress null, which the buttons treat as unwatched.
        progress = (result as? Outcome.Ok)?.value
    }
    LaunchedEffect(movie.id, library.federatedId) {
        // A remote library matches items whose source routing id equals its federated id; a local
        // library matches items with no routing id.
        playlistItemId = when (val result = graph.playlistRepository.get()) {
            is Outcome.Ok -> result.value.movies?.firstOrNull { item ->
                item.metadataItemId == movie.id &&
                    if (library.remote) item.source?.routingId() == library.federatedId else item.source?.routingId() == null
            }?.itemId
            is Outcome.Err -> null
        }
    }
    LaunchedEffect(movie.id, library.federatedId, movie.libraryViewId, movie.viewItemId) {
        // The same loader the season page uses, so the versions come from the same source for
        // movies and episodes.
        versions = loadTvPlaybackVersions(
            graph = graph,
            metadataItemId = movie.id,
            libraryViewId = movie.libraryViewId ?: library.libraryViewId,
            viewItemId = movie.viewItemId,
            federatedId = library.federatedId,
        )
    }
    // Reload progress once a playback session has ended.
    LaunchedEffect(playbackSession) {
        if (playbackSession != null) {
            playbackWasActive = true
        } else if (playbackWasActive) {
            playbackWasActive = false
            val result = graph.progressRepository.progress(
                metadataItemId = movie.id,
                federatedId = library.federatedId,
                libraryViewId = movie.libraryViewId ?: library.libraryViewId,
            )
            progress = (result as? Outcome.Ok)?.value
        }
    }
    // Runs again whenever a new detail value arrives.
    LaunchedEffect(current) {
        if (current != null) {
            // Scrolls back to the top first so the play button is on screen when it takes focus.
            detailScrollState.scrollTo(0)
            delay(120)
            playFocusRequester.requestFocus()
            onContentFocused()
        }
    }
    // Asks for a playback decision so the badge can show the source that would actually play.
    LaunchedEffect(movie.id, current) {
        val loaded = current ?: return@LaunchedEffect
        // Prefers the movie's primary part, then the first detail part; with neither there is
        // nothing to decide.
        val targetPartId = movie.primaryPartId ?: loaded.parts.firstOrNull()?.partId ?: return@LaunchedEffect
        // Audio and subtitle preferences are sent only for an authenticated session.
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
            // Known sources from both the list item and the detail, so decisionBadgeSource can
            // match the selected part id.
            val sources = movie.sources + loaded.orEmptyPartsAsSources()
            val badgeSource = decisionBadgeSource(result.value, sources)
            decidedPlaybackInfo = result.value.playbackInfo
            decidedBadgeSource = badgeSource
        }
    }
    // Focus-driven scrolling inside the detail uses the spec defined above.
    CompositionLocalProvider(LocalBringIntoViewSpec provides TvDetailBringIntoViewSpec) {
        tvMovieDetailScreenContent(
            graph = graph,
            library = library,
            current = current,
            movie = movie,
            detailScrollState = detailScrollState,
            errorState = errorState,
            onBack = onBack,
            decidedBadgeSourceState = decidedBadgeSourceState,
            progressState = progressState,
            versionsState = versionsState,
            playFocusRequester = playFocusRequester,
            scope = scope,
            showVersionsState = showVersionsState,
            context = context,
            decidedPlaybackInfoState = decidedPlaybackInfoState,
            onPlay = onPlay,
            playlistItemIdState = playlistItemIdState,
            playlistMessageState = playlistMessageState,
            onFilter = onFilter,
            onActorPpkey = onActorPpkey,
            onOpenMedia = onOpenMedia,
        )
    }
    // The picker shows every loaded version, and selecting one plays it only if the detail has
    // loaded.
    if (showVersions) {
        TvPlaybackVersionDialog(
            options = versions,
            false,
            onSelect = { option ->
                Log.d("MaruPlaybackVersion", "movie select item=${movie.id} part=${option.partId} label=${tvPlaybackVersionLabel(option, false)}")
                showVersions = false
                current?.let { onPlay(movie, it, option) }
            },
            onDismiss = { showVersions = false },
        )
    }
}

// State accessors for the movie detail screen.

private var MutableState<MovieDetail?>.detail: MovieDetail?
    get() = value
    set(value) { this.value = value }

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
    versionsState: MutableState<List<PlaybackVersionOption>>,
    playFocusRequester: FocusRequester,
    scope: CoroutineScope,
    showVersionsState: MutableState<Boolean>,
    context: android.content.Context,
    decidedPlaybackInfoState: MutableState<com.evnomex.client.core.model.PlaybackInfoDto?>,
    onPlay: (Movie, MovieDetail, PlaybackVersionOption?) -> Unit,
    playlistItemIdState: MutableState<Long?>,
    playlistMessageState: MutableState<String?>,
    onFilter: (String, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit,
) {
    CinematicBackground(
        imageUrl = graph.imageUrl(library.federatedId, current?.artUrl ?: movie.artUrl),
    ) {
        // The state holders are passed as the same MutableState objects, not copies, so writes
        // made inside the content update the caller's state and recompose it. The content runs
        // on the receiver of the CinematicBackground content lambda.
        TvMovieDetailContent(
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
        )
    }
}

// Content of the movie detail screen drawn over the cinematic background: title, metadata,
// summary, action buttons and metadata sections.
@Composable
private fun BoxScope.TvMovieDetailContent(
    current: MovieDetail?,
    detailScrollState: ScrollState,
    errorState: MutableState<String?>,
    onBack: () -> Unit,
    movie: Movie,
    decidedBadgeSourceState: MutableState<PlaybackSource?>,
    progressState: MutableState<ProgressDto?>,
    versionsState: MutableState<List<PlaybackVersionOption>>,
    playFocusRequester: FocusRequester,
    scope: CoroutineScope,
    graph: AppGraph,
    library: FederatedLibrary,
    showVersionsState: MutableState<Boolean>,
    context: Context,
    decidedPlaybackInfoState: MutableState<PlaybackInfoDto?>,
    onPlay: (Movie, MovieDetail, PlaybackVersionOption?) -> Unit,
    playlistItemIdState: MutableState<Long?>,
    playlistMessageState: MutableState<String?>,
    onFilter: (String, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit,
) {
    // The loading view stays until either the detail or an error is present; an error alone still
    // shows the page with the list data.
    if (current == null && errorState.value == null) {
        TvLoading()
        return
    }
    // Padding and width limit come before verticalScroll, so the scrolling content itself is
    // bounded.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 38.dp, top = 12.dp, end = 38.dp, bottom = 18.dp)
            .widthIn(max = 920.dp)
            .verticalScroll(detailScrollState),
    ) {
        DetailBackButton(onBack)
        Spacer(Modifier.height(6.dp))
        Text(
            text = current?.title ?: movie.title,
            color = tvText,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )
        // Year comes from the list item; rating and runtime exist only once the detail has loaded.
        val metaParts = listOfNotNull(
            movie.year?.toString(),
            current?.contentRatingLabel,
            current?.runtimeLabel,
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (metaParts.isNotEmpty()) {
                Text(metaParts.joinToString("  ·  "), color = tvMuted, fontSize = 13.sp)
            }
            if (current?.preferredDub == true) {
                TvDubBadge()
            }
            // The decided source is shown alone; until a decision arrives, badges are built from
            // every known source.
            TvMediaBadges(
                decidedBadgeSourceState.value?.let { listOf(it) }
                    ?: (movie.sources + current.orEmptyPartsAsSources())
            )
        }
        current?.metadataSections?.let { sections ->
            TvMetadataScoreBadges(sections, Modifier.padding(top = 5.dp))
        }
        (current?.summary ?: movie.summary)?.let { summary ->
            TvExpandableSummary(summary, Modifier.padding(top = 8.dp), 19)
        }
        // Offer "resume" once at least a minute has been watched and the movie isn't finished.
        val resume = (progressState.value?.positionMs ?: 0L) >= 60_000L &&
            progressState.value?.completed != true
        // Part used by the watched toggle: first version, primary part, progress part, first
        // detail part, in that order.
        val partId = versionsState.value.firstOrNull()?.partId
            ?: movie.primaryPartId
            ?: progressState.value?.partId
            ?: current?.parts?.firstOrNull()?.partId
        Row(
            modifier = Modifier.padding(top = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The label switches to resume; playAction itself does not pass a position.
            TvActionButton(
                if (resume) "이어보기" else "재생",
                Icons.Filled.PlayArrow,
                Modifier.focusRequester(playFocusRequester),
                onLongClick = { selectVersionAction(scope, versionsState, graph, movie, library, showVersionsState) },
            ) { playAction(context, current, decidedPlaybackInfoState, onPlay, movie) }
            // The icon and active tint follow the completed flag, and the same flag decides the
            // label.
            TvActionButton(
                if (progressState.value?.completed == true) "시청 완료 취소" else "시청 완료로 표시",
                if (progressState.value?.completed == true) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircle,
                width = 168.dp,
                active = progressState.value?.completed == true,
            ) { progressAction(partId, movie, current, library, scope, playlistMessageState, progressState, graph) }
            // Shows remove when the movie already has a playlist item id.
            TvActionButton(
                if (playlistItemIdState.value == null) "재생목록 추가" else "재생목록 삭제",
                Icons.Filled.PlaylistAdd,
                width = 156.dp,
                active = playlistItemIdState.value != null,
            ) { playlistAction(movie, library, scope, graph, playlistItemIdState, playlistMessageState) }
            // The latest playlist or progress message, cut to one line beside the buttons.
            playlistMessageState.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 4.dp)
                        .widthIn(max = 280.dp),
                    color = tvCyan,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        errorState.value?.let { message ->
            Text(message, modifier = Modifier.padding(top = 14.dp), color = tvOrange)
        }
        // Score rows are left out here, since they are already shown as badges under the title.
        current?.metadataSections
            ?.filter { it.presentation != "score_row" }
            ?.takeIf { it.isNotEmpty() }
            ?.let { sections ->
                Spacer(Modifier.height(12.dp))
                TvMetadataSections(
                    graph,
                    library.federatedId,
                    sections,
                    onFilter = onFilter,
                    onActorPpkey = onActorPpkey,
                    onOpenMedia = onOpenMedia,
                )
                Spacer(Modifier.height(22.dp))
            }
    }
}

// Movie detail actions. Play uses the decided source; on an Activity the display mode is
// preselected first.
private fun playAction(
    context: Context,
    current: MovieDetail?,
    decidedPlaybackInfoState: MutableState<PlaybackInfoDto?>,
    onPlay: (Movie, MovieDetail, PlaybackVersionOption?) -> Unit,
    movie: Movie,
) {
    // Display mode preselection needs an Activity; any other context skips it.
    val activity = context as? Activity
    if (activity != null) {
        TvPlaybackDisplayModeCoordinator.preselect(activity, decidedPlaybackInfoState.value)
    }
    // Without a loaded detail a click does nothing.
    if (current != null) onPlay(movie, current, null)
}

// A long press loads the versions once and opens the picker when there is a choice.
private fun selectVersionAction(
    scope: CoroutineScope,
    versionsState: MutableState<List<PlaybackVersionOption>>,
    graph: AppGraph,
    movie: Movie,
    library: FederatedLibrary,
    showVersionsState: MutableState<Boolean>,
) {
    scope.launch { loadTvMovieVersions(versionsState, graph, movie, library, showVersionsState) }
}

// Flips the watched state on the given part.
private fun progressAction(
    partId: Long?,
    movie: Movie,
    current: MovieDetail?,
    library: FederatedLibrary,
    scope: CoroutineScope,
    playlistMessageState: MutableState<String?>,
    progressState: MutableState<ProgressDto?>,
    graph: AppGraph,
) {
            // Only a positive part id can be written; otherwise the message line explains that no
            // version was found.
            if (partId != null && partId > 0L) {
                // A completed movie is marked unwatched, anything else watched.
                val markWatched = progressState.value?.completed != true
                // The write carries the current position and percent, with view ids chained from
                // the movie, then the detail, then the library.
                val item = ContinueWatchingItem(
                    metadataItemId = movie.id,
                    type = "movie",
                    title = movie.title,
                    thumbUrl = movie.thumbUrl,
                    partId = partId,
                    libraryViewId = movie.libraryViewId ?: current?.libraryViewId ?: library.libraryViewId,
                    viewItemId = movie.viewItemId ?: current?.viewItemId,
                    positionMs = progressState.value?.positionMs ?: 0L,
                    durationMs = progressState.value?.durationMs,
                    percent = progressState.value?.percent ?: 0.0,
                    federatedId = library.federatedId,
                )
                scope.launch {
                    // Progress is updated only after a successful write; a failure goes to the
                    // playlist message line.
                    updateTvWatchState(graph, item, markWatched, movie, partId, progressState, playlistMessageState)
                }
            } else {
                // Shown in the same message line as the playlist results.
                playlistMessageState.value = "재생 가능한 버전을 찾지 못했습니다."
            }
}

// Removes the movie from the playlist when it is in it, otherwise adds it.
private fun playlistAction(
    movie: Movie,
    library: FederatedLibrary,
    scope: CoroutineScope,
    graph: AppGraph,
    playlistItemIdState: MutableState<Long?>,
    playlistMessageState: MutableState<String?>,
) {
    // The library's view id fills in when the movie has none.
    val targetViewId = movie.libraryViewId ?: library.libraryViewId
    scope.launch {
        // Read inside the coroutine, so the decision uses the state at click time.
        val existing = playlistItemIdState.value
        if (existing != null) {
            // A successful delete clears the id, which flips the button label back to add.
            when (val result = graph.playlistRepository.deleteItem(existing, library.federatedId)) {
                is Outcome.Ok -> playlistItemIdState.value = null
                is Outcome.Err -> playlistMessageState.value = errorText(result.error)
            }
            return@launch
        }
        // Adds the movie with its view ids under the library's federated id.
        when (val result = graph.playlistRepository.addVideoItem("movie", movie.id, targetViewId, movie.viewItemId, library.federatedId)) {
            is Outcome.Ok -> {
                // The add response carries no item id, so it is looked up in the playlist the
                // same way as on entry.
                playlistItemIdState.value = (graph.playlistRepository.get() as? Outcome.Ok)?.value?.movies?.firstOrNull { item ->
                    item.metadataItemId == movie.id &&
                        if (library.remote) item.source?.routingId() == library.federatedId else item.source?.routingId() == null
                }?.itemId
                // The response flags a duplicate, which gets its own message; the id is set in
                // both cases.
                playlistMessageState.value = if (result.value.duplicate) "내 목록에 이미 있음" else "내 목록에 추가됨"
            }
            is Outcome.Err -> playlistMessageState.value = errorText(result.error)
        }
    }
}

/**
 * Show detail page. It loads the detail, and the seasons when none were passed in, then a
 * representative episode whose source feeds the badges. With the "hide_single" season mode it can
 * skip itself by opening the only relevant season at once; otherwise it scrolls to and focuses the
 * preferred season card.
 */
@Composable
fun TvShowDetailScreen(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    initialSeasons: List<Season> = emptyList(),
    onBack: () -> Unit,
    onContentFocused: () -> Unit,
    onOpenSeason: (seasonId: Long, previewAvailable: Boolean, seasons: List<Season>) -> Unit,
    onOpenMedia: (mediaType: String, libraryViewId: Long, metadataItemId: Long, title: String) -> Unit = { _, _, _, _ -> },
    onFilter: (provider: String, title: String) -> Unit = { _, _ -> },
    onActorPpkey: (actorPpkey: String, title: String) -> Unit = { _, _ -> }
) {
    var detail by remember(show.id) { mutableStateOf<MovieDetail?>(null) }
    // Holders for the detail content, which reads them as states; the delegates share them.
    val seasonsState = remember(show.id) { mutableStateOf(initialSeasons) }
    val representativeSourceState = remember(show.id) { mutableStateOf<PlaybackSource?>(null) }
    val errorState = remember(show.id) { mutableStateOf<String?>(null) }
    var seasons by seasonsState
    var representativeSource by representativeSourceState
    var error by errorState
    val preferredSeasonFocus = remember { FocusRequester() }
    val firstMetadataFocus = remember { FocusRequester() }
    val seasonListState = rememberLazyListState()
    // Read from the store on each composition, so a season chosen on the season page shows as
    // preferred on return.
    val selectedSeasonId = graph.showSeasonPreferenceStore.selectedSeason(
        null,
        library.federatedId,
        library.libraryId,
        show.id
    )
    // Prefer the remembered season, then Season 1, then any non-special season.
    val preferredSeasonIndex = seasons
        .indexOfFirst { selectedSeasonId != null && it.id == selectedSeasonId }
        .takeIf { it >= 0 }
        ?: seasons.indexOfFirst { it.displaySeasonNo == 1 }.takeIf { it >= 0 }
        ?: seasons.indexOfFirst { it.displaySeasonNo != 0 }.takeIf { it >= 0 }
        ?: 0
    // For example, with seasons numbered 0, 1 and 2 and nothing remembered, the preferred index is
    // 1; with only season 0, it falls back to index 0.
    val preferredSeasonId = seasons.getOrNull(preferredSeasonIndex)?.id

    // Seasons passed in from navigation are kept, and only an empty list triggers a load.
    LaunchedEffect(show.id) {
        when (val result = graph.showRepository.detail(library.libraryId, show.id, library.federatedId)) {
            is Outcome.Ok -> detail = result.value
            is Outcome.Err -> error = errorText(result.error)
        }
        if (seasons.isEmpty()) {
            when (val result = graph.showRepository.seasons(library.libraryId, show, library.federatedId)) {
                is Outcome.Ok -> {
                    // Normalising leaves one season per display number, in ascending order.
                    seasons = normalizeTvSeasons(result.value)
                }
                is Outcome.Err -> error = errorText(result.error)
            }
        }
    }

    LaunchedEffect(show.id, seasons) {
        if (seasons.isEmpty()) return@LaunchedEffect
        // The lowest positive season, or the lowest of all when only specials exist.
        val representativeSeason = representativeTvSeason(seasons) ?: return@LaunchedEffect
        val representativeEpisodes =
            when (
                val result = graph.showRepository.episodes(
                    libraryId = library.libraryId,
                    showId = show.id,
                    seasonId = representativeSeason.id,
                    federatedId = library.federatedId
                )
            ) {
                is Outcome.Ok -> result.value
                is Outcome.Err -> emptyList()
            }
        val representativeEpisode = representativeTvEpisode(representativeEpisodes)
        // Null when the season has no episodes or the request failed, which leaves no badge.
        representativeSource = representativeEpisode?.toPlaybackSource()
        // If the representative season has no episode, fall back to the
        // Specials season (season 0).
        if (representativeEpisode == null && representativeSeason.displaySeasonNo > 0) {
            // Among several specials seasons, the one with the lowest id is used.
            val specials = seasons.filter { it.displaySeasonNo == 0 }.minByOrNull { it.id }
            if (specials != null) {
                val specialsEpisodes =
                    when (
                        val result = graph.showRepository.episodes(
                            libraryId = library.libraryId,
                            showId = show.id,
                            seasonId = specials.id,
                            federatedId = library.federatedId
                        )
                    ) {
                        is Outcome.Ok -> result.value
                        is Outcome.Err -> emptyList()
                    }
                representativeSource = representativeTvEpisode(specialsEpisodes)?.toPlaybackSource()
            }
        }
    }

    LaunchedEffect(seasons) {
        // A direct entry opens the season with previewAvailable true and skips focusing this page.
        val directSeason = directEntrySeason(library.seasonDisplayMode, seasons)
        if (directSeason != null) {
            onOpenSeason(directSeason.id, true, seasons)
            return@LaunchedEffect
        }

        if (seasons.isNotEmpty()) {
            // Scrolls first so the preferred card is composed and its requester attached before
            // focus is requested.
            seasonListState.scrollToItem(preferredSeasonIndex)
            delay(100)
            preferredSeasonFocus.requestFocus()
            onContentFocused()
        }
    }

    val current = detail
    // Art comes only from the detail, so the backdrop stays empty until it loads.
    val artUrl = graph.imageUrl(library.federatedId, current?.artUrl)
    CinematicBackground(imageUrl = artUrl) {
        TvShowDetail(
            graph = graph,
            library = library,
            show = show,
            current = current,
            preferredSeasonId = preferredSeasonId,
            seasonsState = seasonsState,
            representativeSourceState = representativeSourceState,
            errorState = errorState,
            seasonListState = seasonListState,
            preferredSeasonFocus = preferredSeasonFocus,
            firstMetadataFocus = firstMetadataFocus,
            onBack = onBack,
            // A clicked season opens with history, so Back returns to this detail.
            onOpenSeason = { season, _, _ -> onOpenSeason(season.id, false, seasons) },
            onContentFocused = onContentFocused,
            onFilter = onFilter,
            onActorPpkey = onActorPpkey,
            onOpenMedia = onOpenMedia,
        )
    }
}

@Composable
fun BoxScope.TvShowDetail(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    current: MovieDetail?,
    preferredSeasonId: Long?,
    seasonsState: MutableState<List<Season>>,
    representativeSourceState: MutableState<PlaybackSource?>,
    errorState: MutableState<String?>,
    seasonListState: LazyListState,
    preferredSeasonFocus: FocusRequester,
    firstMetadataFocus: FocusRequester,
    onBack: () -> Unit,
    onOpenSeason: (Season, Int, Long?) -> Unit,
    onContentFocused: () -> Unit,
    onFilter: (String, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit,
) {
    // The whole page scrolls, holding the header, season row and metadata sections in one column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 36.dp, vertical = 22.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        DetailBackButton(onBack = onBack)
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 172.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.widthIn(max = 600.dp).padding(top = 8.dp)) {
                Text(current?.title ?: show.title, color = tvText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                // At most three genres are listed.
                val facts = listOfNotNull(show.year?.toString(), current?.contentRatingLabel, current?.genres?.take(3)?.joinToString(", "))
                Row(
                    modifier = Modifier.padding(top = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (facts.isNotEmpty()) Text(facts.joinToString("  ·  "), color = tvMuted)
                    if (current?.preferredDub == true) TvDubBadge()
                    // Shows the representative episode's source, or no badges while it is unknown.
                    TvMediaBadges(listOfNotNull(representativeSourceState.value))
                }
                current?.metadataSections?.let {
                    TvMetadataScoreBadges(it, modifier = Modifier.padding(top = 7.dp))
                }
                val summary = current?.summary ?: show.summary
                if (summary != null) {
                    TvExpandableSummary(summary, modifier = Modifier.padding(top = 10.dp), lineHeightSp = 20)
                }
                errorState.value?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 12.dp),
                        color = tvOrange,
                    )
                }
            }
        }
        Text("시즌", color = tvText, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(bottom = 8.dp))
        // Seasons are still loading while the list is empty and no error was reported.
        if (seasonsState.value.isEmpty() && errorState.value == null) {
            Box(Modifier.height(210.dp), contentAlignment = Alignment.TopStart) { TvLoading("시즌 불러오는 중…") }
        } else {
            LazyRow(
                modifier = Modifier,
                state = seasonListState,
                contentPadding = PaddingValues(start = 3.dp, top = 0.dp, end = 40.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // Keyed by season id, so focus and scroll stay with the same season across
                // reloads.
                itemsIndexed(
                    seasonsState.value,
                    key = { _, season -> season.id },
                ) { seasonIndex, season ->
                    TvSeasonPreviewCard(
                        graph = graph,
                        library = library,
                        show = show,
                        season = season,
                        modifier = Modifier
                            .then(
                                if (season.id == preferredSeasonId) {
                                    // Only the preferred season carries the requester the screen
                                    // focuses after loading.
                                    Modifier.focusRequester(preferredSeasonFocus)
                                } else {
                                    Modifier
                                },
                            )
                            .onFocusChanged { focusState ->
                                if (focusState.isFocused) onContentFocused()
                            },
                        onClick = { onOpenSeason(season, seasonIndex, preferredSeasonId) },
                    )
                }
            }
        }
        // Score rows are already shown as badges next to the title.
        current?.metadataSections
            ?.filterNot { it.presentation == "score_row" }
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                Spacer(Modifier.height(8.dp))
                // The first section takes firstMetadataFocus so other code can focus into the
                // sections.
                TvMetadataSections(graph, library.federatedId, it, firstMetadataFocus, onFilter, onActorPpkey, onOpenMedia)
                Spacer(Modifier.height(30.dp))
            }
    }
}

// A season card in the show detail row: the season art, or the show poster, with its label and
// episode count.
@Composable
private fun TvSeasonPreviewCard(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    season: Season,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The subtitle is omitted for seasons with no episodes, and the image falls back to the show
    // poster.
    PosterCard(
        title = seasonLabel(season),
        subtitle = season.episodeCount.takeIf { it > 0 }?.let { "에피소드 ${it}개" },
        imageUrl = graph.imageUrl(library.federatedId, season.thumbUrl ?: show.thumbUrl),
        onClick = onClick,
        modifier = modifier.width(124.dp),
        imageAspectRatio = 2f / 3f,
    )
}

// Draws the score badges (IMDb, TMDB, audience and critic scores) for the "score_row" metadata section.
@Composable
private fun TvMetadataScoreBadges(
    sections: List<MetadataSection>,
    modifier: Modifier = Modifier,
) {
    // Only the first score_row section is drawn; nothing is drawn without one or when it has no
    // items.
    val section = sections.firstOrNull { it.presentation == "score_row" } ?: return
    val items = section.items
    if (items.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (item in items) {
            // Matching is on the lower-cased title and the first branch that matches wins, so a
            // title containing both "imdb" and "tmdb" shows the IMDb mark.
            val itemTitle = item.title.lowercase()
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when {
                    itemTitle.contains("imdb") -> {
                        Text(
                            text = "IMDb",
                            modifier = Modifier
                                .background(Color(0xFFF5C518), RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = Color(0xFF111111),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            lineHeight = 10.sp,
                        )
                    }
                    itemTitle.contains("tmdb") -> {
                        Text(
                            text = "TMDB",
                            modifier = Modifier
                                .background(Color(0xFF15956D), RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = Color(0xFFFFFFFF),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.ExtraBold,
                            lineHeight = 10.sp,
                        )
                    }
                    itemTitle.contains("audience") ||
                        itemTitle.contains("popcorn") ||
                        itemTitle.contains("관객") ||
                        itemTitle.contains("팝콘") -> {
                        Text(
                            text = "🍿",
                            fontSize = 13.sp,
                            lineHeight = 15.sp,
                        )
                    }
                    itemTitle.contains("rotten") ||
                        itemTitle.contains("tomato") ||
                        itemTitle.contains("critic") ||
                        itemTitle.contains("토마토") -> {
                        Text(
                            text = "🍅",
                            fontSize = 13.sp,
                            lineHeight = 15.sp,
                        )
                    }
                    else -> {
                        Text(
                            text = item.title,
                            color = tvText,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The score value sits beside the mark when it is not blank.
                item.subtitle?.takeIf { it.isNotBlank() }?.let { value ->
                    Text(
                        text = value,
                        color = tvText.copy(alpha = 0.92f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

// Runs the action attached to a metadata item.
internal fun openTvMetadataItem(
    item: MetadataItem,
    scope: CoroutineScope,
    graph: AppGraph,
    federatedId: String,
    onFilter: (String, String) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    personLoading: MutableState<Boolean>,
    personDetail: MutableState<PersonDetailResponse?>,
    previewUrl: MutableState<String?>,
) {
    // Items without an action do nothing.
    val action = item.action ?: return
    // A blank value counts as missing, so the filter, media, person and actor actions do nothing
    // for it.
    val value = action.value?.takeIf { it.isNotBlank() }
    // Five action types are handled, and any other type is ignored. The filter, media and actor
    // types call back at once, the person type loads a person detail, and the preview type
    // resolves a URL first.
    when (action.type) {
        "filter" -> value?.let { onFilter(it, item.title) }
        "open_media" -> value?.let { parseMetadataMediaRef(it) }?.let { (media, view, metadata) ->
            onOpenMedia(media, view, metadata, item.title)
        }
        "open_person" -> value?.toLongOrNull()?.let { id ->
            scope.launch {
                // The loading flag stays true until the request returns.
                personLoading.value = true
                val result = graph.movieRepository.personDetail(id, federatedId)
                // A failed lookup sets the detail to null.
                personDetail.value = (result as? Outcome.Ok)?.value
                personLoading.value = false
            }
        }
        "actor_ppkey" -> value?.let { onActorPpkey(it, item.title) }
        "play_preview" -> scope.launch {
            // A refresh URL is resolved through the graph; without one the raw value is used.
            val resolved = action.refreshUrl?.let { graph.refreshExtraVideo(it, federatedId) } ?: value
            if (resolved.isNullOrBlank()) return@launch
            // The URL is mapped through imageUrl when that gives a result, otherwise used as
            // resolved.
            previewUrl.value = graph.imageUrl(federatedId, resolved) ?: resolved
        }
    }
}

// Closes the person detail and opens the selected credit.
internal fun openLocalCredit(
    onOpenMedia: (String, Long, Long, String) -> Unit,
    credit: LocalCredit,
    libraryViewId: Long,
    personDetail: MutableState<PersonDetailResponse?>,
) {
    // The person detail is cleared before navigating, so it is not shown again on return.
    personDetail.value = null
    // A fixed fallback title is used when the credit has none.
    onOpenMedia(credit.mediaType, libraryViewId, credit.metadataItemId, credit.title ?: "\uc81c\ubaa9 \uc5c6\uc74c")
}

/**
 * Parses "type/viewId/itemId". For example, "movie/12/345" gives ("movie", 12, 345), while
 * "episode/1/2", "show/x/1" and any value with other than three parts give null.
 */
private fun parseMetadataMediaRef(value: String): Triple<String, Long, Long>? {
    val parts = value.split('/')
    if (parts.size != 3 || parts[0] !in setOf("movie", "show")) return null
    return Triple(parts[0], parts[1].toLongOrNull() ?: return null, parts[2].toLongOrNull() ?: return null)
}

/**
 * Focusable metadata card whose size depends on its presentation and on whether it has an image. A
 * text_card consumes UP and DOWN to scroll its review text, and lets a key through once the text
 * cannot scroll further. The layout itself is drawn by TvMetadataCardContent.
 */
@Composable
fun TvMetadataCard(
    graph: AppGraph,
    federatedId: String,
    presentation: String,
    item: MetadataItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hasImage = !item.imageUrl.isNullOrBlank()
    val reviewScroll = rememberScrollState()
    // For example, person_row is 100 by 154 dp, video_row and poster_row are 190 by 122 dp, and a
    // text_card without an image is 330 by 220 dp. Any other presentation with an image, text_card
    // included, is 150 by 66 dp, and one without an image is 170 by 58 dp.
    val size = when {
        !hasImage || presentation in setOf("person_row", "video_row", "poster_row") -> when (presentation) {
            "person_row" -> 100.dp to 154.dp
            "video_row", "poster_row" -> 190.dp to 122.dp
            "text_card" -> 330.dp to 220.dp
            else -> 170.dp to 58.dp
        }
        else -> 150.dp to 66.dp
    }
    // D-pad up/down scrolls the review text; the event is consumed only if the scroll moved.
    val cardModifier = if (presentation == "text_card") {
        modifier.onPreviewKeyEvent { event ->
            val native = event.nativeKeyEvent
            // 58 px per key press; other keys are left alone.
            val delta = when (native.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> 58f
                AndroidKeyEvent.KEYCODE_DPAD_UP -> -58f
                else -> null
            }
            // Only key-down scrolls; key-up and repeats of other keys fall through.
            if (native.action == AndroidKeyEvent.ACTION_DOWN && delta != null) {
                val before = reviewScroll.value
                // dispatchRawDelta applies the scroll synchronously, so the position can be
                // compared right after.
                reviewScroll.dispatchRawDelta(delta)
                // At either end nothing moves, so the event is not consumed and focus can leave
                // the card.
                reviewScroll.value != before
            } else false
        }
    } else modifier
    TvFocusableCard(modifier = cardModifier.width(size.first).height(size.second), onClick = onClick) { focused ->
        TvMetadataCardContent(hasImage, presentation, graph, federatedId, item, reviewScroll, focused)
    }
}

// Content of a TV metadata card; it depends on the card's presentation and whether the item has
// an image.
@Composable
private fun BoxScope.TvMetadataCardContent(
    hasImage: Boolean,
    presentation: String,
    graph: AppGraph,
    federatedId: String,
    item: MetadataItem,
    reviewScroll: ScrollState,
    focused: Boolean,
) {
    // Scrolls back to the top whenever the item changes, so a text_card always opens at its first
    // line.
    LaunchedEffect(presentation, item.title, item.subtitle) { reviewScroll.scrollTo(0) }
    // An image outside the three row presentations is fitted whole inside padding, with no
    // caption.
    if (hasImage && presentation !in setOf("person_row", "video_row", "poster_row")) {
        AsyncImage(
            model = graph.imageUrl(federatedId, item.imageUrl),
            contentDescription = item.title,
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 9.dp),
            contentScale = ContentScale.Fit,
        )
    } else if (presentation in setOf("person_row", "video_row", "poster_row")) {
        // Full-bleed image with a darkened bottom strip holding title and subtitle
        Box(Modifier.fillMaxSize()) {
            // The row presentations crop the image to fill the card and overlay the caption.
            AsyncImage(
                model = graph.imageUrl(federatedId, item.imageUrl),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The 55 dp gradient keeps the caption readable over bright images.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(55.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f))
                        )
                    )
            )
            Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                Text(
                    item.title,
                    color = tvText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                item.subtitle?.let {
                    Text(
                        it,
                        color = tvMuted,
                        fontSize = 9.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    } else {
        // Text cards scroll with the card's shared scroll state and show every line; other text
        // layouts are centred with a one-line title.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
                .then(if (presentation == "text_card") Modifier.verticalScroll(reviewScroll) else Modifier),
            verticalArrangement = if (presentation == "text_card") Arrangement.Top else Arrangement.Center,
        ) {
            Text(
                item.title,
                color = if (presentation == "text_card") tvCyan else tvText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (presentation == "text_card") Int.MAX_VALUE else 1,
            )
            item.subtitle?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = tvMuted,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    maxLines = Int.MAX_VALUE,
                )
            }
        }
    }
}

/*
 * TvSeasonEpisodesScreen composable: its state, the effects that load seasons,
 * episodes, progress and playlist membership, and the jump dialog and version dialog.
 */
@Composable
fun TvSeasonEpisodesScreen(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    initialSeasonId: Long,
    initialSeasons: List<Season> = emptyList(),
    onBack: () -> Unit,
    onContentFocused: () -> Unit,
    onPlay: (Episode, List<Episode>, Season, PlaybackVersionOption?) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit = { _, _, _, _ -> },
    onFilter: (String, String) -> Unit = { _, _ -> },
    onActorPpkey: (String, String) -> Unit = { _, _ -> },
) {
    // Detail and seasons are kept per show, so changing seasons does not reload them.
    val detail = remember(show.id) { mutableStateOf<MovieDetail?>(null) }
    val seasons = remember(show.id) { mutableStateOf(initialSeasons) }
    // Starts at the season the caller asked for; the seasons effect may replace it when that
    // season does not exist.
    val selectedSeasonId = remember(initialSeasonId) { mutableStateOf(initialSeasonId) }
    // Reset to empty whenever the selected season changes, so a stale list is never shown for
    // another season.
    val episodes = remember(selectedSeasonId.value) { mutableStateOf<List<Episode>>(emptyList()) }
    // Not keyed, so it stays as the episodes effect last set it.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val jumpOpen = remember { mutableStateOf(false) }
    val versionEpisode = remember { mutableStateOf<Episode?>(null) }
    val versionOptions = remember { mutableStateOf<List<PlaybackVersionOption>>(emptyList()) }
    // Progress and playlist ids are per season, reset together with the episodes.
    val episodeProgress = remember(selectedSeasonId.value) { mutableStateOf<Map<Long, ProgressDto>>(emptyMap()) }
    val playlistIds = remember(selectedSeasonId.value) { mutableStateOf<Map<Long, Long>>(emptyMap()) }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    // Index of a requested jump, or -1; while set, the restore-focus effect does nothing.
    val pendingJumpIndex = remember { mutableIntStateOf(-1) }
    val episodeListState = rememberLazyListState()
    val jumpFocusRequester = remember { FocusRequester() }
    val episodeFocusRequester = remember { FocusRequester() }
    val autoFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Index whose card carries the episode focus requester; -1 until the focus effect picks one.
    val focusSelectedEpisodeIndex = remember(selectedSeasonId.value) { mutableIntStateOf(-1) }

    LaunchedEffect(show.id) {
        // Skips the request when the detail is already present.
        if (detail.value == null) {
            val result = graph.showRepository.detail(library.libraryId, show.id, library.federatedId)
            if (result is Outcome.Ok) detail.value = result.value
        }
    }

    LaunchedEffect(show.id) {
        if (seasons.value.isEmpty()) {
            val result = graph.showRepository.seasons(library.libraryId, show, library.federatedId)
            if (result is Outcome.Ok) {
                seasons.value = normalizeTvSeasons(result.value)
                // When the requested season is not in the loaded list, season 1 is chosen, then
                // any non-special season, then the first; an empty list keeps the request.
                if (seasons.value.none { it.id == selectedSeasonId.value }) {
                    selectedSeasonId.value = seasons.value.firstOrNull { it.displaySeasonNo == 1 }?.id
                        ?: seasons.value.firstOrNull { it.displaySeasonNo != 0 }?.id
                        ?: seasons.value.firstOrNull()?.id
                        ?: selectedSeasonId.value
                }
            } else if (result is Outcome.Err) {
                error.value = errorText(result.error)
            }
        }
    }

    LaunchedEffect(selectedSeasonId.value, seasons.value) {
        // Waits until the selected id exists in the season list; this also skips the first run
        // when seasons have not loaded.
        if (seasons.value.none { it.id == selectedSeasonId.value }) return@LaunchedEffect
        // Saving the selection here is what makes the show page prefer this season next time.
        graph.showSeasonPreferenceStore.setSelectedSeason(
            null,
            library.federatedId,
            library.libraryId,
            show.id,
            selectedSeasonId.value,
        )
        // A season change cancels any pending jump so the normal focus restore applies.
        pendingJumpIndex.intValue = -1
        loading.value = true
        error.value = null
        val result = graph.showRepository.episodes(library.libraryId, show.id, selectedSeasonId.value, library.federatedId)
        if (result is Outcome.Ok) {
            episodes.value = orderEpisodesForTvView(result.value)
        } else if (result is Outcome.Err) {
            error.value = errorText(result.error)
        }
        // Cleared after either outcome.
        loading.value = false
    }

    // Keyed on the id list, so reordering or reloading the same episodes does not refetch
    // progress.
    LaunchedEffect(episodes.value.map { it.id }, library.federatedId, show.libraryViewId, library.libraryViewId) {
        val ids = episodes.value.map { it.id }
        if (ids.isEmpty()) {
            episodeProgress.value = emptyMap()
            return@LaunchedEffect
        }
        val result = graph.progressRepository.progressMany(ids, library.federatedId, show.libraryViewId ?: library.libraryViewId)
        // A failed or empty response leaves no progress for any episode.
        episodeProgress.value = if (result is Outcome.Ok) result.value ?: emptyMap() else emptyMap()
    }

    LaunchedEffect(episodes.value.map { it.id }, library.federatedId) {
        val episodeIds = episodes.value.map { it.id }.toHashSet()
        val response = graph.playlistRepository.get()
        val playlist = if (response is Outcome.Ok) response.value?.episodes.orEmpty() else emptyList()
        // Same routing rule as on the movie page; the map goes from episode id to playlist item
        // id.
        playlistIds.value = playlist
            .filter { item ->
                item.metadataItemId in episodeIds && if (library.remote) {
                    item.source?.routingId() == library.federatedId
                } else {
                    item.source?.routingId() == null
                }
            }
            .associate { it.metadataItemId to it.itemId }
    }

    LaunchedEffect(loading.value, episodes.value, selectedSeasonId.value) {
        // Waits until loading ends and episodes exist, and defers to a pending jump.
        if (loading.value || episodes.value.isEmpty() || pendingJumpIndex.intValue >= 0) return@LaunchedEffect
        val remembered = graph.showSeasonPreferenceStore.selectedEpisode(
            null,
            library.federatedId,
            library.libraryId,
            show.id,
            selectedSeasonId.value,
        )
        val rememberedNumber = graph.showSeasonPreferenceStore.selectedEpisodeNumber(
            null,
            library.federatedId,
            library.libraryId,
            show.id,
            selectedSeasonId.value,
        )
        // The remembered episode id is tried first, then the remembered episode number, then
        // episode 1, then the first row. For example, if the remembered episode is gone but its
        // number was 3, the row numbered 3 gets focus.
        focusSelectedEpisodeIndex.intValue = episodes.value.indexOfFirst { it.id == remembered }
            .takeIf { it >= 0 }
            ?: episodes.value.indexOfFirst { it.episodeNumber == rememberedNumber }
            .takeIf { it >= 0 }
            ?: episodes.value.indexOfFirst { it.episodeNumber == 1 }
            .takeIf { it >= 0 }
            ?: 0
        // Scrolls first so the chosen row is composed before focus is requested.
        episodeListState.scrollToItem(focusSelectedEpisodeIndex.intValue)
        delay(100)
        episodeFocusRequester.requestFocus()
        onContentFocused()
    }

    // Null until the seasons load, which makes the play callbacks do nothing.
    val selectedSeason = seasons.value.firstOrNull { it.id == selectedSeasonId.value }
    val detailValue = detail.value
    CinematicBackground(
        imageUrl = graph.imageUrl(library.federatedId, detailValue?.artUrl),
    ) {
        TvSeasonEpisodesContent(onBack, show, selectedSeason, episodes, jumpOpen, actionMessage, seasons, selectedSeasonId, graph, library, detail, scope, episodeListState, episodeProgress, onPlay, onContentFocused, focusSelectedEpisodeIndex, onFilter, onActorPpkey, onOpenMedia, autoFocusRequester, loading, error, jumpFocusRequester, episodeFocusRequester, versionOptions, versionEpisode, pendingJumpIndex)
    }

    // The jump closes the dialog in every case; see jumpToEpisode.
    if (jumpOpen.value) {
        EpisodeJumpDialog(
            onDismiss = { jumpOpen.value = false },
            onJump = { requestedEpisodeNumber ->
                jumpToEpisode(scope, episodes, jumpOpen, pendingJumpIndex, episodeListState, jumpFocusRequester, requestedEpisodeNumber)
            },
        )
    }

    val selectedEpisode = versionEpisode.value
    // A long press sets versionEpisode, and this dialog then offers the versions and two episode
    // actions.
    if (selectedEpisode != null) {
        val existingPlaylistItemId = playlistIds.value[selectedEpisode.id]
        val progress = episodeProgress.value[selectedEpisode.id]
        // A missing part id falls back to the first version, then to 0.
        val partId = selectedEpisode.partId ?: versionOptions.value.firstOrNull()?.partId ?: 0L
        // A single version gives no choice, so the option list is left empty and only the actions
        // show.
        TvPlaybackVersionDialog(
            options = versionOptions.value.takeIf { it.size > 1 }.orEmpty(),
            includeSeason = true,
            title = "에피소드 작업",
            actions = listOf(
                (if (progress?.completed == true) "시청하지 않은 것으로 표시" else "시청한 것으로 표시") to {
                    // The new watched state is the opposite of the completed flag captured here.
                    scope.launch {
                        // Uses the progress captured when the dialog opened, so the action and its
                        // message match the label the user saw. The dialog closes after the action
                        // whether it succeeded or failed.
                        applyWatchState(selectedEpisode, library, partId, progress, graph, progress?.completed != true, episodeProgress, actionMessage, versionEpisode)
                    }
                },
                (if (existingPlaylistItemId == null) "+ 재생목록에 추가" else "- 재생목록에서 삭제") to {
                    scope.launch {
                        // Decided from the id captured when the dialog opened.
                        if (existingPlaylistItemId == null) {
                            val result = graph.playlistRepository.addVideoItem(
                                "episode",
                                selectedEpisode.id,
                                selectedEpisode.libraryViewId ?: show.libraryViewId ?: library.libraryViewId,
                                selectedEpisode.viewItemId,
                                library.federatedId,
                            )
                            if (result is Outcome.Ok) {
                                // Records the new playlist item id so a later removal can use it
                                // without reloading the playlist. The add response has no id, so
                                // it is read back from the playlist.
                                val added = (graph.playlistRepository.get() as? Outcome.Ok)?.value?.episodes?.firstOrNull { item ->
                                    item.metadataItemId == selectedEpisode.id &&
                                        if (library.remote) item.source?.routingId() == library.federatedId else item.source?.routingId() == null
                                }
                                // Only a found item is recorded; otherwise the map keeps its old
                                // value and the message still reports success.
                                if (added != null) playlistIds.value = playlistIds.value + (selectedEpisode.id to added.itemId)
                                actionMessage.value = "재생목록에 추가했습니다."
                            } else if (result is Outcome.Err) {
                                actionMessage.value = errorText(result.error)
                            }
                        } else {
                            val result = graph.playlistRepository.deleteItem(existingPlaylistItemId, library.federatedId)
                            if (result is Outcome.Ok) {
                                // Removes the mapping so the next dialog offers adding again.
                                playlistIds.value = playlistIds.value - selectedEpisode.id
                                actionMessage.value = "재생목록에서 삭제했습니다."
                            } else if (result is Outcome.Err) {
                                actionMessage.value = errorText(result.error)
                            }
                        }
                        // The dialog closes after either outcome.
                        versionEpisode.value = null
                    }
                },
            ),
            onSelect = { option ->
                versionEpisode.value = null
                val season = selectedSeason ?: return@TvPlaybackVersionDialog
                onPlay(selectedEpisode, episodes.value, season, option)
            },
            onDismiss = { versionEpisode.value = null },
        )
    }
}

/**
 * Season page: a header with back, the show title, the season choice and the episode jump, then
 * one row per episode followed by the metadata sections. The list's items 0 until episodes.size are
 * exactly the episodes, which the jump and the metadata key handler rely on.
 */
@Composable
private fun BoxScope.TvSeasonEpisodesContent(
    onBack: () -> Unit,
    show: ShowSummary,
    selectedSeason: Season?,
    episodes: MutableState<List<Episode>>,
    jumpOpen: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
    seasons: MutableState<List<Season>>,
    selectedSeasonId: MutableState<Long>,
    graph: AppGraph,
    library: FederatedLibrary,
    detail: MutableState<MovieDetail?>,
    scope: CoroutineScope,
    episodeListState: LazyListState,
    episodeProgress: MutableState<Map<Long, ProgressDto>>,
    onPlay: (Episode, List<Episode>, Season, PlaybackVersionOption?) -> Unit,
    onContentFocused: () -> Unit,
    focusSelectedEpisodeIndex: MutableIntState,
    onFilter: (String, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit,
    autoFocusRequester: FocusRequester,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    jumpFocusRequester: FocusRequester,
    episodeFocusRequester: FocusRequester,
    versionOptions: MutableState<List<PlaybackVersionOption>>,
    versionEpisode: MutableState<Episode?>,
    pendingJumpIndex: MutableIntState,
) {
    // Score rows are left out here, as on the detail pages.
    val sections = detail.value?.metadataSections?.filter { it.presentation != "score_row" }.orEmpty()
    // Metadata is appended only when at least one section has items.
    val hasMetadata = sections.any { it.items.isNotEmpty() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 36.dp, vertical = 22.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back is a round 38 dp card.
            TvFocusableCard(onClick = onBack, modifier = Modifier.size(38.dp), corner = 19.dp, content = backArrowIcon)
            Text(
                show.title,
                color = tvText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 560.dp),
            )
            // The jump keypad is offered only for long seasons.
            if (episodes.value.size > EPISODE_JUMP_THRESHOLD) {
                // Opens the number keypad dialog.
                TvFocusableCard(
                    onClick = { jumpOpen.value = true },
                    modifier = Modifier.width(130.dp).height(38.dp),
                    content = episodeJumpButtonLabel,
                )
            }
        }
        // Season choice; the selected season is drawn in orange.
        if (seasons.value.size > 1) {
            // The season row is shown only when there is more than one season.
            LazyRow(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(seasons.value, key = { it.id }) { season ->
                    val selected = season.id == selectedSeasonId.value
                    TvFocusableCard(
                        onClick = { selectedSeasonId.value = season.id },
                        modifier = Modifier.height(34.dp),
                        focusColor = if (selected) tvOrange else tvBlue,
                        onFocused = { if (it) onContentFocused() },
                    ) {
                        Text(
                            seasonLabel(season),
                            color = if (selected) tvOrange else tvText,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 14.dp),
                        )
                    }
                }
            }
        }
        // Action messages in cyan and errors in orange, both above the list.
        actionMessage.value?.let { Text(it, color = tvCyan, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        error.value?.let { Text(it, color = tvOrange, modifier = Modifier.padding(top = 8.dp)) }
        // The placeholder shows only while loading with nothing to show; since the list resets on
        // each season change, it shows on every switch.
        if (loading.value && episodes.value.isEmpty()) {
            TvLoading("에피소드 불러오는 중…")
        } else {
            LazyColumn(
                state = episodeListState,
                modifier = Modifier.fillMaxSize().padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 30.dp),
            ) {
                itemsIndexed(episodes.value) { index, episode ->
                    // DOWN on the last episode moves on to the metadata sections.
                    val metadataKeys = if (hasMetadata && index == episodes.value.lastIndex) {
                        // The handler works on the same list state and requester that the metadata
                        // item uses, so DOWN can scroll to it and focus it.
                        val handler = MetadataKeyHandler(scope, episodeListState, autoFocusRequester, episodes)
                        Modifier.onPreviewKeyEvent { handler.onKeyEvent(it.nativeKeyEvent) }
                    } else {
                        Modifier
                    }
                    EpisodeCard(
                        graph = graph,
                        episode = episode,
                        federatedId = library.federatedId,
                        progress = episodeProgress.value[episode.id],
                        onPlay = { selectedSeason?.let { onPlay(episode, episodes.value, it, null) } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(92.dp)
                            .then(if (index == focusSelectedEpisodeIndex.intValue) Modifier.focusRequester(episodeFocusRequester) else Modifier)
                            .then(if (index == pendingJumpIndex.intValue) Modifier.focusRequester(jumpFocusRequester) else Modifier)
                            .onFocusChanged {
                                if (it.isFocused) {
                                    // The focused episode is remembered for the next visit to this season.
                                    graph.showSeasonPreferenceStore.setSelectedEpisode(
                                        null,
                                        library.federatedId,
                                        library.libraryId,
                                        show.id,
                                        selectedSeasonId.value,
                                        episode.id,
                                        episode.episodeNumber,
                                    )
                                    // Called on every row focus, after the episode is saved.
                                    onContentFocused()
                                }
                            }
                            .then(metadataKeys),
                        // A long press offers the versions and the episode actions.
                        onLongClick = {
                            scope.launch {
                                // Versions are loaded on each long press before the dialog opens.
                                versionOptions.value = loadTvPlaybackVersions(
                                    graph,
                                    episode.id,
                                    episode.libraryViewId ?: show.libraryViewId ?: library.libraryViewId,
                                    episode.viewItemId,
                                    library.federatedId,
                                )
                                versionEpisode.value = episode
                            }
                        },
                    )
                }
                // The metadata item sits right after the last episode, at index episodes.size.
                if (hasMetadata) {
                    item {
                        Spacer(Modifier.height(12.dp))
                        TvMetadataSections(graph, library.federatedId, sections, autoFocusRequester, onFilter, onActorPpkey, onOpenMedia)
                    }
                }
            }
        }
    }
}

// Closes the jump dialog and focuses the episode with that number, or at that position.
private fun jumpToEpisode(
    scope: CoroutineScope,
    episodes: MutableState<List<Episode>>,
    jumpOpen: MutableState<Boolean>,
    pendingJumpIndex: MutableIntState,
    episodeListState: LazyListState,
    jumpFocusRequester: FocusRequester,
    number: Int,
) {
    // Closed first, so a number with no match still closes the dialog.
    jumpOpen.value = false
    // For example, episodes numbered 101 to 130 with input 5 have no exact match, so the fifth
    // row, index 4, is used; input 200 on that list gives null and nothing happens.
    val index = episodeJumpIndex(episodes.value, number) ?: return
    // Setting the index attaches jumpFocusRequester to that row and holds off the restore-focus
    // effect.
    pendingJumpIndex.intValue = index
    scope.launch { scrollToJumpFocus(episodeListState, index, jumpFocusRequester) }
}

@Composable
internal fun TvSeasonEpisodesScreen(
    tvSeriesId: String,
) {
    var detail by remember(tvSeriesId) { mutableStateOf<MovieDetail?>(null) }
    var seasons by remember(tvSeriesId) { mutableStateOf<List<Season>>(emptyList()) }
    var selectedSeasonId by rememberSaveable(tvSeriesId) { mutableStateOf(0L) }
    var episodes by remember(tvSeriesId) { mutableStateOf<List<Episode>>(emptyList()) }
    var loading by remember(tvSeriesId) { mutableStateOf(true) }
    var error by remember(tvSeriesId) { mutableStateOf("") }
    var showJump by rememberSaveable(tvSeriesId) { mutableStateOf(false) }
    var versionEpisode by remember(tvSeriesId) { mutableStateOf<Episode?>(null) }
    var versionOptions by remember(tvSeriesId) { mutableStateOf<List<PlaybackVersionOption>>(emptyList()) }
    var episodeProgress by remember(tvSeriesId) { mutableStateOf<Map<Long, ProgressDto>>(emptyMap()) }
    var episodePlaylistIds by remember(tvSeriesId) { mutableStateOf<Map<Long, Long>>(emptyMap()) }
    var actionMessage by remember(tvSeriesId) { mutableStateOf("") }
    var jumpTargetIndex by remember(tvSeriesId) { mutableIntStateOf(0) }
    var restoreEpisodeIndex by remember(tvSeriesId) { mutableIntStateOf(0) }
}

// Episode card inside a focusable TV card: thumbnail with play badge, title, summary,
// dub tag and a watched-progress bar along the bottom edge.
@Composable
private fun EpisodeCard(
    graph: AppGraph,
    episode: Episode,
    federatedId: String?,
    progress: ProgressDto?,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    // A click plays the episode, and a long press runs the long-click action if one is given.
    TvFocusableCard(onClick = onPlay, modifier = modifier, onLongClick = onLongClick) { focused ->
        Box(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .width(150.dp)
                        .fillMaxHeight()
                ) {
                    AsyncImage(
                        model = graph.imageUrl(federatedId, episode.thumbUrl),
                        contentDescription = episodeDisplayTitle(episode),
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF1C2834)),
                        contentScale = ContentScale.Crop
                    )
                    // Darkens the right side of the thumbnail toward the text column.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))
                                )
                            )
                    )
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .size(30.dp)
                            .background(Color.Black.copy(alpha = 0.68f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = "재생", tint = Color.White)
                    }
                }
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 13.dp)
                ) {
                    // The episode number, when known, is prefixed to the title.
                    Text(
                        text = (episode.episodeNumber?.let { "$it.  " } ?: "") + episodeDisplayTitle(episode),
                        color = tvText,
                        fontSize = if (focused) 14.sp else 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    episode.summary?.let { summary ->
                        Text(
                            summary,
                            modifier = Modifier.padding(top = 4.dp),
                            color = tvMuted,
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // A dub tag appears at the right end for episodes with preferredDub.
                if (episode.preferredDub) {
                    Text(
                        "더빙",
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .background(tvBlue.copy(alpha = 0.22f), RoundedCornerShape(5.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = tvCyan,
                        fontSize = 12.sp
                    )
                }
            }
            // watchedFraction returns null when no bar should be drawn.
            val percent = watchedFraction(
                progress?.positionMs ?: 0L,
                progress?.durationMs,
                progress?.percent ?: 0.0,
                progress?.completed == true,
            )
            if (percent != null) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.White.copy(alpha = 0.16f))
                ) {
                    // The bar width is the watched fraction; completed episodes use the muted
                    // colour.
                    Box(
                        Modifier
                            .fillMaxWidth(percent)
                            .height(3.dp)
                            .background(if (progress?.completed == true) tvMuted else tvBlue)
                    )
                }
            }
        }
    }
}

// Falls back to the episode's own duration when the progress record has none.
internal fun Episode.asProgressItem(federatedId: String, playablePartId: Long, progress: ProgressDto?) = ContinueWatchingItem(
    metadataItemId = id,
    type = "episode",
    title = title,
    thumbUrl = thumbUrl,
    libraryViewId = libraryViewId,
    viewItemId = viewItemId,
    partId = playablePartId,
    positionMs = progress?.positionMs ?: 0L,
    durationMs = progress?.durationMs ?: durationSec?.let { (it * 1000.0).toLong() },
    percent = progress?.percent ?: 0.0,
    seasonNumber = seasonNumber,
    episodeNumber = episodeNumber,
    federatedId = federatedId
)

/**
 * Number pad for jumping to an episode: up to four digits, a key that clears the input and a key
 * that passes the parsed number to onJump.
 */
@Composable
private fun EpisodeJumpDialog(
    onDismiss: () -> Unit,
    onJump: (Int) -> Unit
) {
    // Starts empty on each opening of the dialog.
    var input by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(430.dp)
                .background(Color(0xFF101923), RoundedCornerShape(16.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("회차 바로 이동", color = tvText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("해당 시즌의 에피소드 번호를 입력하세요.", color = tvMuted, modifier = Modifier.padding(top = 5.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(top = 14.dp)
                    .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center
            ) {
                // An empty input shows a 0.
                Text(input.ifBlank { "0" }, color = tvText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(250.dp)
                    .padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // A fifth digit is ignored, so pressing 1, 2, 3, 4, 5 gives 1234; "007" parses to
                // 7, and an empty input never calls onJump.
                items(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "지움", "0", "이동")) { item ->
                    TvClickCard(
                        onClick = {
                            when (item) {
                                "지움" -> input = ""
                                "이동" -> input.toIntOrNull()?.let(onJump)
                                else -> if (input.length < 4) input += item
                            }
                        },
                        contentPadding = PaddingValues(4.dp)
                    ) {
                        Box(Modifier.fillMaxSize().background(tvCard, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                            Text(item, color = tvText, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

// A focusable keypad cell; its content is drawn inside the padding.
@Composable
private fun TvClickCard(
    onClick: () -> Unit,
    contentPadding: PaddingValues,
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { focused ->
        Box(Modifier.fillMaxSize().padding(contentPadding)) { content(focused) }
    }
}

@Composable
private fun DetailBackButton(onBack: () -> Unit) {
    TvFocusableCard(
        onClick = onBack,
        modifier = Modifier.size(38.dp),
        corner = 19.dp,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("←", color = TvText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Action button whose width animates over 130 ms. With compactWhenIdle it shrinks to a 42 dp
 * icon-only button while unfocused and grows to its full width with the label when focused. The
 * active flag tints the icon.
 */
@Composable
private fun TvActionButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    width: Dp = 122.dp,
    compactWhenIdle: Boolean = false,
    active: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onFocused: (Boolean) -> Unit = {},
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val actionWidth by animateDpAsState(
        targetValue = if (compactWhenIdle && !focused) {
            42.dp
        } else {
            width
        },
        animationSpec = tween(
            durationMillis = 130,
        ),
        label = "tvActionWidth",
    )
    TvFocusableCard(
        onClick = onClick,
        onLongClick = onLongClick,
        onFocused = {
            focused = it
            onFocused(it)
        },
        focusColor = TvOrange,
        modifier = modifier
            .width(actionWidth)
            .height(42.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (active) TvCyan else TvText,
                modifier = Modifier.size(22.dp),
            )
            // The label is hidden exactly when the width targets 42 dp.
            if (!(compactWhenIdle && !focused)) {
                Text(
                    text = label,
                    color = TvText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 7.dp),
                )
            }
        }
    }
}

/**
 * A null detail or one without parts gives an empty list.
 */
private fun MovieDetail?.orEmptyPartsAsSources(): List<PlaybackSource> =
    (this?.parts ?: emptyList()).map { part -> part.toPlaybackSource() }

// Builds quality badge labels (resolution and HDR kind) for the best of the given sources,
// preferring the largest file, then the highest resolution, then the highest bitrate.
fun tvMediaBadgeLabels(sources: List<PlaybackSource>): List<String> {
    // Compared by file size first, then resolution class, then bitrate, with missing values
    // counted as 0. Two sources with no size compare by resolution, so 2160 wins over 1080.
    val source = sources.maxWithOrNull(
        compareBy<PlaybackSource>(
            { it.fileSize ?: 0L },
            { PlaybackSource.normalizedResolutionClass(it) ?: 0 },
            { it.bitrateBps ?: 0L }
        )
    ) ?: return emptyList()
    // Underscores and hyphens are removed, so "Dolby-Vision" becomes "dolbyvision".
    val hdr = source.hdrFormat.orEmpty().lowercase()
        .replace("_", "")
        .replace("-", "")

    return buildList {
        val resolution = PlaybackSource.normalizedResolutionClass(source)
        when {
            // For example, 1440 gives FHD, 720 gives HD, and anything below 720 adds no resolution
            // badge.
            resolution != null && resolution >= 2160 -> add("ULTRA HD")
            resolution != null && resolution >= 1080 -> add("FHD")
            resolution != null && resolution >= 720 -> add("HD")
        }
        when {
            // The first branch that matches wins, so a format naming both Dolby Vision and HDR
            // gets only the Dolby Vision label here.
            hdr.contains("dolbyvision") ||
                hdr.contains("dovi") ||
                hdr == "dv"
                -> add("DOLBY VISION")
            hdr.contains("hdr") && !hdr.contains("sdr") -> add("HDR")
        }
    }.distinct()
}

/**
 * Builds a badge source for the part the decision selected: decided fields first, the matching
 * known source to fill gaps, and the richest audio codec among all reported codecs. The result is
 * null when nothing was selected.
 */
fun decisionBadgeSource(
    decision: DecisionResponse,
    knownSources: List<PlaybackSource>
): PlaybackSource? {
    // Keeps the known codec when it carries Atmos/JOC or when the selected codec is missing.
    fun richerAudio(selectedCodec: String?, knownCodec: String?): String? {
        val selectedNormalized = selectedCodec.orEmpty().lowercase()
        val knownNormalized = knownCodec.orEmpty().lowercase()
        if (knownNormalized.contains("atmos") ||
            knownNormalized.contains("joc") ||
            selectedCodec.isNullOrBlank()
        ) {
            return knownCodec
        }
        return selectedCodec
    }

    // No selected part, no badge source.
    val selected = decision.selected ?: return null
    // Known data comes from the source with the same part id; none matching leaves only decided
    // values.
    val known = knownSources.firstOrNull { it.partId == selected.partId }
    // The first codec is kept unless a later one names Atmos or JOC. So ["eac3", "eac3 joc"] gives
    // "eac3 joc", and ["eac3", "ac3"] gives "eac3".
    val richestAudioCodec = listOfNotNull(
        selected.audioCodec,
        decision.sourceAudio?.codec,
        decision.playbackInfo?.sourceAudio?.codec,
        decision.playbackInfo?.audio?.sourceCodec
    ).fold(null as String?) { richest, candidate ->
        richerAudio(richest, candidate)
    }
    // Resolution class, channel count and file size come only from the known source.
    return PlaybackSource(
        partId = selected.partId,
        durationSec = selected.durationSec ?: known?.durationSec,
        resolution = selected.resolution ?: known?.resolution,
        resolutionClass = known?.resolutionClass,
        normalizedResolutionClass = selected.normalizedResolutionClass ?: known?.normalizedResolutionClass,
        bitrateBps = selected.bitrateBps ?: known?.bitrateBps,
        videoCodec = selected.videoCodec ?: known?.videoCodec,
        audioCodec = richerAudio(richestAudioCodec, known?.audioCodec),
        audioChannels = known?.audioChannels,
        audioClientCompatible = known?.audioClientCompatible ?: false,
        hdrFormat = selected.hdrFormat ?: known?.hdrFormat,
        fileSize = known?.fileSize
    )
}

/**
 * Lowest positive season number, ties broken by id; with only season 0 the lowest of all.
 */
fun representativeTvSeason(seasons: List<Season>): Season? {
    val comparator = compareBy<Season> { it.displaySeasonNo }.thenBy { it.id }
    return seasons.filter { it.displaySeasonNo > 0 }.minWithOrNull(comparator)
        ?: seasons.minWithOrNull(comparator)
}

/**
 * Lowest positive episode number, ties by id; when none is positive, the lowest overall, with
 * missing numbers sorted last.
 */
fun representativeTvEpisode(episodes: List<Episode>): Episode? {
    val comparator = compareBy<Episode> { it.episodeNumber ?: Int.MAX_VALUE }.thenBy { it.id }
    return episodes.filter { (it.episodeNumber ?: 0) > 0 }.minWithOrNull(comparator)
        ?: episodes.minWithOrNull(comparator)
}

@Composable
private fun TvMediaBadges(
    sources: List<PlaybackSource>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Probed once per context, since it only reads device capabilities.
    val supportsDolbyVision = remember(context) {
        DeviceMediaProfile.probe(context).supportsDolbyVision
    }
    // Recomputed only when the sources or the device flag change.
    val labels = remember(sources, supportsDolbyVision) {
        tvMediaBadgeLabelsForDisplay(
            sources = sources,
            supportsDolbyVision = supportsDolbyVision,
        )
    }
    // No labels, no row.
    if (labels.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEach { label ->
            Text(
                text = label,
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = tvText.copy(alpha = .55f),
                        shape = RoundedCornerShape(3.dp),
                    )
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                color = tvText.copy(alpha = .94f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 11.sp,
            )
        }
    }
}

@Composable
private fun TvDubBadge() {
    Text(
        text = "더빙",
        modifier = Modifier
            .background(
                color = tvBlue.copy(alpha = .24f),
                shape = RoundedCornerShape(3.dp),
            )
            .border(
                width = 1.dp,
                color = tvCyan.copy(alpha = .65f),
                shape = RoundedCornerShape(3.dp),
            )
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = tvCyan,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 11.sp,
    )
}

/**
 * Adjusts the badge labels for the device. When the best source's format names both Dolby Vision
 * and HDR, and the device lacks Dolby Vision, the Dolby Vision badge is swapped for HDR. For
 * example, "dolby_vision_hdr10" becomes "dolbyvisionhdr10", and on such a device the labels go
 * from FHD and DOLBY VISION to FHD and HDR.
 */
internal fun tvMediaBadgeLabelsForDisplay(
    sources: List<PlaybackSource>,
    supportsDolbyVision: Boolean,
): List<String> {
    val labels = tvMediaBadgeLabels(sources).toMutableList()
    // The same comparator as tvMediaBadgeLabels, so both pick the same source.
    val selected = sources.maxWithOrNull(
        compareBy(
            { it.fileSize ?: 0L },
            { PlaybackSource.normalizedResolutionClass(it) ?: 0 },
            { it.bitrateBps ?: 0L },
        ),
    ) ?: return labels
    val hdr = selected.hdrFormat.orEmpty()
        .lowercase()
        .replace("_", "")
        .replace("-", "")
    val dualLayer = (hdr.contains("dolbyvision") || hdr.contains("dovi") || hdr == "dv") &&
        hdr.contains("hdr") && !hdr.contains("sdr")
    if (dualLayer && !supportsDolbyVision) {
        labels.remove("DOLBY VISION")
        // Appended at the end, after any resolution badge.
        labels += "HDR"
    }
    return labels
}

@Composable
private fun TvExpandableSummary(
    text: String,
    modifier: Modifier = Modifier,
    lineHeightSp: Int,
) {
    // The constraints give the width that keys the overflow measurement.
    BoxWithConstraints(modifier = modifier) {
        TvExpandableSummaryContent(text, lineHeightSp)
    }
}

@Composable
private fun BoxWithConstraintsScope.TvExpandableSummaryContent(
    text: String,
    lineHeightSp: Int
) {
    val availableWidth = maxWidth
    // Both states reset when the text or the width changes, so the overflow is measured again.
    var expanded by remember(text, availableWidth) { mutableStateOf(false) }
    var exceedsFiveLines by remember(text, availableWidth) { mutableStateOf<Boolean?>(null) }
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text,
            color = TvText.copy(alpha = 0.90f),
            fontSize = 14.sp,
            lineHeight = lineHeightSp.sp,
            maxLines = if (expanded) Int.MAX_VALUE else if (exceedsFiveLines == true) 3 else 5,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { result ->
                // Overflow is measured only once, against the initial five-line limit.
                if (exceedsFiveLines == null) {
                    exceedsFiveLines = result.hasVisualOverflow
                }
            }
        )
        // The toggle appears only after an overflow was measured.
        if (exceedsFiveLines == true) {
            TvFocusableCard(
                { expanded = !expanded },
                Modifier.padding(top = 5.dp).width(58.dp).height(22.dp),
                focusColor = TvBlue
            ) { _ ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Text(if (expanded) "접기" else "펼치기", color = TvText, fontWeight = FontWeight.Bold, fontSize = 9.sp)
                    Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(13.dp), tint = TvText)
                }
            }
        }
    }
}

/**
 * Drops empty sections, then orders the rest by rank, keeping the original order within a rank.
 */
internal fun orderedTvMetadataSections(sections: List<MetadataSection>): List<MetadataSection> =
    sections.filter { it.items.isNotEmpty() }
        .withIndex()
        .sortedWith(
            compareBy<IndexedValue<MetadataSection>>(
                { tvMetadataSectionRank(it.value) },
                { it.index }
            )
        )
        .map { it.value }

private fun tvMetadataSectionRank(section: MetadataSection): Int {
    // Key and label are matched together in lower case.
    val identity = "${section.key} ${section.label}".lowercase()
    val actions = section.items.mapNotNull { it.action?.type }.toSet()
    // Keywords in the section identity take precedence over the presentation type.
    return when {
        // Checked in order, so a key such as "cast_extras" ranks 0, not 2.
        identity.contains("cast") || identity.contains("credit") || identity.contains("출연") -> 0
        identity.contains("extra") || identity.contains("preview") || identity.contains("부가") -> 2
        identity.contains("review") || identity.contains("리뷰") -> 1
        identity.contains("provider") || identity.contains("availability") || identity.contains("제공처") -> 3
        section.presentation == "person_row" -> 0
        section.presentation == "text_card" -> 1
        // A section also ranks 2 when any of its items carries a play_preview action.
        section.presentation == "video_row" || actions.contains("play_preview") -> 2
        section.presentation == "tag_row" -> 3
        else -> 4
    }
}

/**
 * A blank title falls back to the season-number label.
 */
internal fun seasonLabel(season: Season): String =
    season.title?.trim()?.takeIf { it.isNotEmpty() } ?: "시즌 ${season.displaySeasonNo}"

/**
 * Leaves one season per display number, in ascending number order. Within a number, the season
 * whose index equals that number wins, then the one with the most episodes, then the first. For
 * example, two seasons numbered 1 with indices 1 and 3 keep the one with index 1.
 */
fun normalizeTvSeasons(seasons: List<Season>): List<Season> = seasons.groupBy { it.displaySeasonNo }
    .toSortedMap()
    .values
    .map { group ->
        group.firstOrNull { it.index == it.displaySeasonNo }
            ?: group.maxByOrNull { it.episodeCount }
            ?: group.first()
    }

/**
 * Picks a season to open directly, only in "hide_single" mode. A single season is entered
 * directly, and so is season 1 when every other season is numbered 0 or 100. For example, seasons
 * 0 and 1 give season 1, while seasons 1 and 2 give null.
 */
fun directEntrySeason(seasonDisplayMode: String, seasons: List<Season>): Season? {
    if (seasonDisplayMode != "hide_single" || seasons.isEmpty()) return null
    if (seasons.size == 1) return seasons.first()
    val seasonOne = seasons.firstOrNull { it.displaySeasonNo == 1 } ?: return null
    // Season 1 is entered directly only when every other season is numbered 0 or 100.
    return seasonOne.takeIf { seasons.all { season -> season.id == seasonOne.id || season.displaySeasonNo == 0 || season.displaySeasonNo == 100 } }
}

/**
 * Returns a new list in the order received.
 */
fun orderEpisodesForTvView(episodes: List<Episode>): List<Episode> = episodes.toList()

internal fun libraryPosterSubtitle(
    order: LibrarySortOrder,
    year: Int?,
    addedAt: String?,
): String? = when (order) {
    // Time-based orders prefer the relative time and fall back to the year when the timestamp is
    // missing or unparsable.
    LibrarySortOrder.ADDED, LibrarySortOrder.LATEST_EPISODE -> relativeTimeLabel(addedAt) ?: year?.toString()
    else -> year?.toString()
}

private fun relativeTimeLabel(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // An instant string is tried first, then an offset date-time.
    val time = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return null
    // Future times count as 0 seconds.
    val seconds = Duration.between(time, Instant.now()).seconds.coerceAtLeast(0)
    return when {
        // Months count as 30 days and years as 365. For example, 5,400 seconds gives 1 hour,
        // 100,000 seconds falls in the fixed one-day band, and 200,000 seconds gives 2 days.
        seconds < 60 -> "방금"
        seconds < 3_600 -> "${seconds / 60}분 전"
        seconds < 86_400 -> "${seconds / 3_600}시간 전"
        seconds < 172_800 -> "하루 전"
        seconds < 2_592_000 -> "${seconds / 86_400}일 전"
        seconds < 31_536_000 -> "${seconds / 2_592_000}개월 전"
        else -> "${seconds / 31_536_000}년 전"
    }
}

/**
 * Finds the row to jump to: the first episode with that number, else the row at position number −
 * 1 when it exists, else null.
 */
fun episodeJumpIndex(episodes: List<Episode>, number: Int): Int? {
    val exact = episodes.indexOfFirst { it.episodeNumber == number }
    if (exact >= 0) return exact
    // For example, number 5 on a list with no episode 5 maps to index 4.
    val approximate = number - 1
    return approximate.takeIf { it in episodes.indices }
}
