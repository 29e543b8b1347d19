/*
 * Interprets D-pad up and down events for the library grid. It chooses between single row steps,
 * entering the grid from above, and a rapid mode driven by held-key auto-repeat. The branches are
 * tried in order and the first match wins, so their order decides each case. It shares the
 * one-slot job and index arrays and the Compose state flags with the focus listener and the
 * rapid-focus helpers. Returning true consumes the event, and false lets normal focus handling
 * continue.
 */
package com.evnomex.client.feature.tv

import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TvLibraryRapidKeyHandler(
    private val itemCount: Int,
    private val rapidTargetIndex: IntArray,
    private val background: MutableState<String?>,
    private val thisRow: RowScope,
    private val rapidNavigation: MutableState<Boolean>,
    private val rapidReleaseWatchdogJob: Array<Job?>,
    private val rapidFocusJob: Array<Job?>,
    private val rapidKeyHeld: MutableState<Boolean>,
    private val rapidStopRequested: MutableState<Boolean>,
    private val rapidDirection: MutableIntState,
    private val focusedGridIndex: MutableIntState,
    private val itemFocusRequesters: Map<Int, FocusRequester>,
    private val gridFocusJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val gridCardFocused: MutableState<Boolean>,
    private val rapidInputFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // The native Android event supplies keyCode, action, repeatCount and eventTime, which the
        // branches below test.
        val event = keyEvent.nativeKeyEvent
        val isVertical = event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN ||
            event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
        return when {
            // A fresh press while rapid mode is still active first settles rapid focus. Returning
            // false then lets the press continue to normal handling.
            isVertical &&
                event.action == AndroidKeyEvent.ACTION_DOWN &&
                event.repeatCount == 0 &&
                rapidNavigation.value -> {
                settleRapidCardFocus(
                    rapidReleaseWatchdogJob,
                    rapidFocusJob,
                    itemCount,
                    rapidTargetIndex,
                    rapidKeyHeld,
                    rapidStopRequested,
                    rapidNavigation,
                    rapidDirection,
                    focusedGridIndex,
                    itemFocusRequesters,
                    gridFocusJob,
                    scope,
                    gridState,
                )
                false
            }
            // When no grid card is focused, the first down press enters the grid at index 0. Empty
            // grids skip this branch.
            event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN &&
                event.action == AndroidKeyEvent.ACTION_DOWN &&
                event.repeatCount == 0 &&
                !gridCardFocused.value &&
                itemCount > 0 -> {
                rapidTargetIndex[0] = 0
                requestCardFocus(itemCount, itemFocusRequesters, gridFocusJob, scope, gridState, 0)
                true
            }
            isVertical &&
                event.action == AndroidKeyEvent.ACTION_DOWN &&
                event.repeatCount == 0 &&
                gridCardFocused.value &&
                itemCount > 0 -> {
                val direction = if (event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                // The grid has six columns, so a vertical step moves six items.
                val nextIndex = focusedGridIndex.intValue + direction * TV_LIBRARY_COLUMNS
                // Past either end of the grid, down is consumed so focus stays put, while up
                // returns false so focus can leave the grid upward. Example with six columns and
                // 40 items: index 37 down gives 43, which is out of range, so the key is consumed.
                // Index 3 up gives -3, so the key is passed on. Index 10 down gives 16, which gets
                // focus.
                if (nextIndex !in 0 until itemCount) {
                    direction > 0
                } else {
                    rapidTargetIndex[0] = nextIndex
                    requestCardFocus(itemCount, itemFocusRequesters, gridFocusJob, scope, gridState, nextIndex)
                    true
                }
            }
            // Auto-repeats while no card is focused and rapid mode is off are swallowed, so a held
            // key outside the grid does not start rapid mode. This branch must stay above the next
            // one.
            isVertical &&
                event.action == AndroidKeyEvent.ACTION_DOWN &&
                event.repeatCount > 0 &&
                !gridCardFocused.value &&
                !rapidNavigation.value -> true
            isVertical &&
                event.action == AndroidKeyEvent.ACTION_DOWN &&
                event.repeatCount > 0 &&
                itemCount > 0 -> {
                // Swallow auto-repeat events that arrive too late.
                if (SystemClock.uptimeMillis() - event.eventTime > TV_STALE_KEY_EVENT_MS) {
                    return true
                }
                // A timely repeat turns on rapid mode. The held and rapid flags are set and the
                // background is cleared before the rapid focus job and the watchdog receive these
                // same holders.
                rapidKeyHeld.value = true
                rapidNavigation.value = true
                background.value = null
                with(thisRow) {
                    // Moves focus to the rapid input requester. runCatching stops a failed request
                    // from aborting the rest of this branch.
                    runCatching { rapidInputFocusRequester.requestFocus() }
                }
                // Direction is +1 for down and -1 for up, as in the single-step branch.
                startRapidCardFocus(
                    itemCount = itemCount,
                    rapidFocusJob = rapidFocusJob,
                    scope = scope,
                    rapidStopRequested = rapidStopRequested,
                    rapidDirection = rapidDirection,
                    background = background,
                    rapidTargetIndex = rapidTargetIndex,
                    gridState = gridState,
                    rapidNavigation = rapidNavigation,
                    rapidKeyHeld = rapidKeyHeld,
                    direction = if (event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN) 1 else -1,
                )
                // Armed after the rapid job starts, with the same holders that the settle calls in
                // this handler take.
                armRapidReleaseWatchdog(
                    rapidReleaseWatchdogJob,
                    scope,
                    rapidKeyHeld,
                    rapidFocusJob,
                    itemCount,
                    rapidTargetIndex,
                    rapidStopRequested,
                    rapidNavigation,
                    rapidDirection,
                    focusedGridIndex,
                    itemFocusRequesters,
                    gridFocusJob,
                    gridState,
                )
                true
            }
            // Releasing a vertical key while rapid mode or the held flag is on settles focus and
            // consumes the key-up.
            isVertical && event.action == AndroidKeyEvent.ACTION_UP &&
                (rapidNavigation.value || rapidKeyHeld.value) -> {
                settleRapidCardFocus(
                    rapidReleaseWatchdogJob,
                    rapidFocusJob,
                    itemCount,
                    rapidTargetIndex,
                    rapidKeyHeld,
                    rapidStopRequested,
                    rapidNavigation,
                    rapidDirection,
                    focusedGridIndex,
                    itemFocusRequesters,
                    gridFocusJob,
                    scope,
                    gridState,
                )
                true
            }
            else -> false
        }
    }
}
