package com.evnomex.client.feature.tv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Restarts the release watchdog: if the key still reads as held 650 ms after the last
 * arm, rapid card focus is settled.
 */
private fun armRapidReleaseWatchdog(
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
    // Cancelling first means only the most recent arm's 650 ms counts.
    rapidReleaseWatchdogJob[0]?.cancel()
    rapidReleaseWatchdogJob[0] = scope.launch {
        delay(650L)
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
private fun startRapidCardFocus(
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
    // An empty grid would make coerceIn(0, -1) throw.
    if (direction == 0 || itemCount == 0) return
    rapidStopRequested.setRapidStopRequested(false)
    rapidDirection.writeRapidDirection(direction)
    // A running worker reads the new direction on its next step, so a repeat press only redirects
    // it.
    if (rapidFocusJob[0]?.isActive == true) return
    // Started lazily so the job is stored before its body runs.
    val worker = scope.launch(start = CoroutineStart.LAZY) {
        rapidNavigation.setRapidNavigation(true)
        background.value = null
        try {
            // The stored target may be past the end if the item count shrank; with 10 items, 12
            // becomes 9.
            var targetIndex = rapidTargetIndex[0].coerceIn(0, itemCount - 1)
            while (rapidKeyHeld.isRapidKeyHeld() && !rapidStopRequested.isRapidStopRequested()) {
                val currentDirection = rapidDirection.readRapidDirection()
                // At an edge the clamp returns the same index (target 2, direction -1 gives 0,
                // then 0 again), so the loop polls instead of scrolling.
                val nextIndex = (targetIndex + currentDirection * 6).coerceIn(0, itemCount - 1)
                if (nextIndex == targetIndex) {
                    delay(16L)
                    continue
                }
                // Scroll the grid to the rapid target; focus itself is not moved here.
                gridState.requestScrollToItem(nextIndex + 1)
                targetIndex = nextIndex
                rapidTargetIndex[0] = targetIndex
                delay(80L)
            }
        } finally {
            // Only the worker still stored in the slot resets the shared state, so a worker that
            // is no longer registered cannot clear the direction, flags or slot of the one that
            // is.
            if (rapidFocusJob[0] === coroutineContext[Job]) {
                var restoreRichCards = true
                // If the loop ended while the key is still held and no stop was requested (for
                // example by cancellation), rapid navigation stays on; it is turned off only after
                // a release or a requested stop.
                if (rapidKeyHeld.isRapidKeyHeld() && !rapidStopRequested.isRapidStopRequested()) {
                    restoreRichCards = false
                }
                rapidDirection.writeRapidDirection(0)
                if (restoreRichCards) {
                    rapidNavigation.setRapidNavigation(false)
                }
                rapidStopRequested.setRapidStopRequested(false)
                rapidFocusJob[0] = null
            }
        }
    }
    rapidFocusJob[0] = worker
    worker.start()
}
