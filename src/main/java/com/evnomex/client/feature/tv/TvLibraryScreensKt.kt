/*
 * Two TV composables live here: a library browsing pane and a metadata section list with its own
 * dialogs. The pane lays out a row with a fixed-column lazy grid and, when `showInitialRail` is
 * set, a rail of initial buckets. A remembered key handler and two rail callbacks all read and
 * write the same grid state, focus indices and `Job` holders. Arrays and mutable states let each
 * of them update jobs and indices in place. The section list renders ordered sections as lazy
 * rows, and item content writes three state holders that open a loading dialog, a person detail
 * dialog or a trailer overlay.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortSelection
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.model.MetadataSection
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Receives nearly all of its state from the caller as holders (`MutableState`, `MutableIntState`,
 * `Array<Job?>`, `IntArray`, mutable maps), so the key handler, grid content and rail callbacks it
 * creates change the caller's state directly. It keeps no state of its own. It is a `BoxScope`
 * extension, so it must be called inside a `Box`.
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
    itemFocusRequesters: MutableMap<Int, FocusRequester>,
    gridFocusJob: Array<Job?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    gridCardFocused: MutableState<Boolean>,
    background: MutableState<String?>,
    showInitialRail: Boolean,
    initialBuckets: List<TvInitialBucket>,
    railFocusRequesters: Map<String, FocusRequester>,
    rapidInputFocusRequester: FocusRequester,
    resultTitle: String?,
    library: FederatedLibrary,
    count: Int,
    canClear: Boolean,
    filter: MutableState<LibraryBrowseFilter>,
    sort: MutableState<LibrarySortSelection>,
    sidebarFocusRequester: FocusRequester,
    onContentFocused: () -> Unit,
    showFilters: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
    relatedResult: Boolean,
    onClearRelated: () -> Unit,
    browseMemory: TvLibraryBrowseMemory,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    shows: MutableState<List<ShowSummary>>,
    movies: MutableState<List<Movie>>,
    graph: AppGraph,
    itemBuckets: List<String>,
    canRememberBrowsePosition: Boolean,
    onOpenShow: (ShowSummary) -> Unit,
    restoringItemFocus: MutableState<Boolean>,
    restoreTargetIndex: MutableIntState,
    onOpenMovie: (Movie) -> Unit,
    initialFocusRequester: FocusRequester,
    entryProxyFocused: MutableState<Boolean>,
    headerFocusRequester: FocusRequester,
    sortFocusRequester: FocusRequester,
    clearFocusRequester: FocusRequester,
) {
    // The 26dp end padding applies to the whole row, so it sits after the rail when the rail is
    // shown, or after the grid when it is not.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(end = 26.dp),
    ) {
        // The handler is rebuilt only when a key's identity changes. Most keys are holder objects
        // whose identity stays the same while their contents change, so the handler reads current
        // values through them. `itemCount` is a plain `Int`, so a new count builds a new handler.
        // `rapidInputFocusRequester` is passed to the handler but is not one of the keys.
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
        ) { TvLibraryRapidKeyHandler(itemCount, rapidTargetIndex, background, this@Row, rapidNavigation, rapidReleaseWatchdogJob, rapidFocusJob, rapidKeyHeld, rapidStopRequested, rapidDirection, focusedGridIndex, itemFocusRequesters, gridFocusJob, scope, gridState, gridCardFocused, rapidInputFocusRequester) }
        // `onPreviewKeyEvent` runs before the focused descendant sees the event, so the handler
        // can consume D-pad keys before any grid card handles them. The `weight(1f)` gives the
        // grid the width the rail leaves over.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .onPreviewKeyEvent(onKey),
            contentAlignment = Alignment.TopStart,
        ) {
            // The grid shares `gridState` with the key handler and both rail callbacks, so
            // scrolling from any of them moves this grid. Its items come from
            // `tvLibraryGridContent`, which receives this `LazyGridScope` as its last argument.
            LazyVerticalGrid(
                columns = GridCells.Fixed(TV_LIBRARY_COLUMNS),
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
            // Its focus state is copied into `entryProxyFocused` on every focus change, so other
            // code can tell when focus rests on this entry point rather than on a card.
            Box(
                modifier = Modifier
                    .size(1.dp)
                    .align(Alignment.TopStart)
                    .focusRequester(initialFocusRequester)
                    .onFocusChanged { entryProxyFocused.value = it.isFocused }
                    .focusable(),
            )
        }
        // Without the rail, the grid box takes the whole row width.
        if (showInitialRail) {
            // The outer `remember` keeps the same lambda instance across recompositions until a
            // key changes. Focusing a bucket passes that bucket to `onInitialBucketFocus`,
            // together with the same job holders and rapid navigation states the key handler uses.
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
            ) { { bucket: TvInitialBucket -> onInitialBucketFocus(gridFocusJob, rapidReleaseWatchdogJob, rapidFocusJob, rapidTargetIndex, bucket, gridState, rapidKeyHeld, rapidNavigation, rapidDirection, focusedGridIndex) } }
            // Opening a bucket also needs the current `itemCount`, the item focus requesters and
            // the coroutine scope. Because `itemCount` is a key, a new count gives a new lambda.
            val onOpenBucket = remember(
                itemCount,
                itemFocusRequesters,
                gridFocusJob,
                scope,
                gridState,
            ) { { bucket: TvInitialBucket -> onInitialBucketInView(itemCount, itemFocusRequesters, gridFocusJob, scope, gridState, bucket) } }
            // The rail receives the buckets, one focus requester per string key, and the two
            // callbacks built above.
            TvInitialRail(initialBuckets, railFocusRequesters, onFocusBucket, onOpenBucket)
        }
    }
}

// Renders the metadata sections of a TV library item, each section as a row of
// focusable items, plus the person detail dialog, its loading dialog and the trailer overlay.
@Composable
internal fun TvMetadataSections(
  graph: AppGraph,
  federatedId: String,
  sections: List<MetadataSection>,
  firstItemFocusRequester: FocusRequester? = null,
  onFilter: (provider: String, title: String) -> Unit = { _, _ -> },
  onActorPpkey: (actorPpkey: String, title: String) -> Unit = { _, _ -> },
  onOpenMedia: (
    mediaType: String,
    libraryViewId: Long,
    metadataItemId: Long,
    title: String,
  ) -> Unit = { _, _, _, _ -> },
) {
  // This scope is handed to every item's content, so the coroutines that item actions launch are
  // bound to this composable.
  val scope = rememberCoroutineScope()
  // The item actions write these holders; the delegates read the same states.
  val personDetailState = remember { mutableStateOf<PersonDetailResponse?>(null) }
  // Drives the loading dialog below; it is true while a person lookup is shown as in progress.
  val personLoadingState = remember { mutableStateOf(false) }
  // A non-null URL keeps the trailer overlay on screen.
  val previewUrlState = remember { mutableStateOf<String?>(null) }
  // Item content gets the raw holders, while the dialogs below read and clear the same states
  // through these delegates.
  var personDetail by personDetailState
  var personLoading by personLoadingState
  var previewUrl by previewUrlState
  // The ordering is recomputed only when a different `sections` list instance arrives.
  val orderedSections = remember(sections) { orderedTvMetadataSections(sections) }
  Column(
    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // `sectionIndex` goes down to item content together with `firstItemFocusRequester`, and item
    // content decides which item that requester attaches to.
    orderedSections.forEachIndexed { sectionIndex, section ->
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // A blank label only drops the heading; the section's row is still rendered.
        if (section.label.isNotBlank()) {
          Text(section.label, color = tvText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // The 36dp end padding leaves space after the last item, so a focused item at the end is
        // not flush with the edge.
        LazyRow(
          contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 36.dp, bottom = 9.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // Lazy row keys must be unique within the row, so items without an id fall back to
          // section key, title and subtitle. For example, a "genres" item titled "Drama" with no
          // subtitle gets "genres:Drama:null". Clicks run the item's own action; items without one
          // do nothing.
          itemsIndexed(
            items = section.items,
            key =
            { _, item -> item.id ?: "${section.key}:${item.title}:${item.subtitle}" },
          ) { index, _ ->
            TvMetadataItemsContent(
              section.items,
              graph,
              federatedId,
              section,
              onFilter,
              onActorPpkey,
              scope,
              onOpenMedia,
              sectionIndex,
              firstItemFocusRequester,
              personLoadingState,
              personDetailState,
              previewUrlState,
            )(this, index)
          }
        }
      }
    }
  }
  // Dismissing this dialog only clears the loading flag and leaves any loaded person detail in
  // place.
  if (personLoading) {
    Dialog(onDismissRequest = { personLoading = false }, content = personLoadingPanel)
  }
  // The detail dialog stays open while the state is non-null, and dismissing it sets the state
  // back to null.
  personDetail?.let { person ->
    Dialog(onDismissRequest = { personDetail = null }) {
      Column(
        modifier =
        Modifier
          .width(620.dp)
          .heightIn(max = 430.dp)
          .background(Color(0xFF0D1620), RoundedCornerShape(14.dp))
          .padding(22.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The title uses the local person name first, then the external name, and a fixed label
        // when both are null.
        Text(
          person.person?.name ?: person.tmdb?.name ?: "출연진",
          color = tvText,
          fontSize = 24.sp,
          fontWeight = FontWeight.Bold,
        )
        // A department line is shown only when the external record supplies one.
        person.tmdb?.knownForDepartment?.let { department ->
          Text(
            department,
            color = tvOrange,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
          )
        }
        // A null or blank biography is skipped entirely, so no empty padded text appears.
        person.tmdb?.biography?.takeIf { it.isNotBlank() }?.let { bio ->
          Text(
            bio,
            color = tvText.copy(alpha = 0.88f),
            fontSize = 13.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 14.dp),
          )
        }
        // The credits heading and list appear only when there is at least one local credit.
        if (person.localCredits.isNotEmpty()) {
          Text(
            "라이브러리 출연작",
            color = tvText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 18.dp, bottom = 7.dp),
          )
          // At most 12 credits are shown. With 20 local credits, the last 8 are dropped rather
          // than paged.
          person.localCredits.take(12).forEach { credit ->
            val libraryViewId = credit.routingLibraryViewId
            // Only credits with a routing library view id become focusable cards that open the
            // item; the rest are plain muted text.
            if (libraryViewId != null) {
              // `openLocalCredit` receives the detail state holder along with the open callback
              // and the resolved view id.
              TvFocusableCard(
                onClick =
                { openLocalCredit(onOpenMedia, credit, libraryViewId, personDetailState) },
                modifier =
                Modifier
                  .fillMaxWidth()
                  .height(42.dp),
                focusColor = tvBlue,
              ) {
                // Null parts are left out before joining. For example, title "Heat", year 1995 and
                // no role label give "Heat · 1995".
                Text(
                  listOfNotNull(
                    credit.title,
                    credit.year?.toString(),
                    credit.roleLabel,
                  )
                    .joinToString(" · "),
                  color = tvText,
                  fontSize = 12.sp,
                  modifier = Modifier.padding(horizontal = 10.dp),
                )
              }
            } else {
              // Uses the same label format as the card, but it cannot be focused or clicked.
              Text(
                listOfNotNull(
                  credit.title,
                  credit.year?.toString(),
                  credit.roleLabel,
                )
                  .joinToString(" · "),
                color = tvMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 3.dp),
              )
            }
          }
        }
      }
    }
  }
  // The overlay shows while `previewUrl` is non-null, and closing it clears the URL.
  previewUrl?.let { url ->
    TvTrailerOverlay(url = url, onClose = { previewUrl = null })
  }
}
