package com.evnomex.client.feature.tv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Lays out the rail items either in a fixed column when they fit the viewport,
// or in a scrolling box otherwise.
@Composable
private fun BoxWithConstraintsScope.TvInitialRailContent(
    buckets: List<TvLibraryBucket>,
    scrollState: ScrollState,
    focusedRailIndex: MutableIntState,
    scope: CoroutineScope,
    focusRequesters: Map<TvLibraryBucket, FocusRequester>,
    onRequestGrid: (TvLibraryBucket) -> Unit,
    onSelect: (TvLibraryBucket) -> Unit,
) {
    val itemHeight = 18.dp
    // At exact equality the fixed column is used.
    val fitsWithoutScrolling = itemHeight * buckets.size <= maxHeight
    val density = LocalDensity.current
    val itemHeightPx = with(density) { itemHeight.toPx() }
    val viewportHeightPx = with(density) { maxHeight.toPx() }

    if (fitsWithoutScrolling) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            TvInitialRailRailItems(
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
        // The lambda is rebuilt when any captured value changes; the index itself is read through
        // the state at event time.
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
                    // Only key-down counts, so one press moves focus once rather than again on
                    // key-up.
                    event.type != KeyEventType.KeyDown -> 0
                    event.key == Key.DirectionDown -> 1
                    event.key == Key.DirectionUp -> -1
                    else -> 0
                }
                val next = focusedRailIndex.intValue + step
                // Returning false at either end of the rail, or for other keys, leaves the event
                // to the rest of the hierarchy.
                if (step == 0 || next !in buckets.indices) {
                    false
                } else {
                    focusedRailIndex.intValue = next
                    focusRequesters[buckets[next]]?.requestFocus()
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
                    // Consuming the event stops default focus traversal from moving focus a second
                    // time.
                    true
                }
            }
        }

        // The D-pad handler exists only on this scrolling branch; the fixed column relies on
        // default focus movement.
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
                TvInitialRailRailItems(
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
    // SpaceEvenly spreads the fixed column's items, so index * itemHeight would not match their
    // real positions there.
    if (fitsWithoutScrolling) return 0
    // Assumes items are stacked back to back from the top, which only the scrolling column
    // guarantees. Example: itemHeightPx 36, index 5 gives top 180 and bottom 216; with scroll 50
    // and viewport 100 (bottom 150), the result is 216 - 100 = 116.
    val itemTop = index * itemHeightPx
    val itemBottom = itemTop + itemHeightPx
    val viewportTop = scrollState.value.toFloat()
    val viewportBottom = viewportTop + viewportHeightPx
    return when {
        // Scrolls only as far as needed; an item already fully visible keeps the current offset.
        itemTop < viewportTop -> itemTop
        itemBottom > viewportBottom -> itemBottom - viewportHeightPx
        else -> viewportTop
    }.coerceAtLeast(0f).roundToInt()
}
