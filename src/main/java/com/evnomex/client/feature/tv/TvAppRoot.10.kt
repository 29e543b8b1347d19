package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.evnomex.client.core.model.FederatedLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Top-level helpers for the authenticated TV app root: reading and writing its observed state,
// and the focus, navigation and back-stack logic built on it.

private fun <T> readObservedValue(value: MutableState<T>): T = value.value

private fun <T> writeObservedValue(state: MutableState<T>, value: T) {
    state.value = value
}

private fun beginFocusTransition(
    focusManager: FocusManager,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
) {
    // Focus is force-cleared before the transition flag is set, so nothing keeps focus while the
    // destination changes.
    focusManager.clearFocus(force = true)
    writeObservedValue(focusTransitioning, true)
    writeObservedValue(navExpanded, false)
}

private fun contentFocusResolved(
    focusTransitioning: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    navExpanded: MutableState<Boolean>,
) {
    writeObservedValue(focusTransitioning, false)
    // A null destination counts as not top-level, so the sidebar stays collapsed.
    val shouldExpandNav = readObservedValue(destination)?.isTopLevel() == true
    writeObservedValue(navExpanded, shouldExpandNav)
}

private fun sidebarFocusResolved(
    scope: CoroutineScope,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    sidebarFocusRequester: FocusRequester,
) {
    writeObservedValue(focusTransitioning, false)
    writeObservedValue(navExpanded, true)
    // Request sidebar focus after a short delay; a failed request is ignored.
    scope.launch {
        delay(50)
        runCatching { sidebarFocusRequester.requestFocus() }
    }
}

private fun SnapshotStateList<TvDestination>.open(
    focusManager: FocusManager,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    next: TvDestination,
) {
    beginFocusTransition(focusManager, focusTransitioning, navExpanded)
    // The current destination is pushed only when set, so the first open from null leaves the
    // stack empty.
    readObservedValue(destination)?.let(::add)
    writeObservedValue(destination, next)
}

private fun SnapshotStateList<TvDestination>.back(
    scope: CoroutineScope,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    sidebarFocusRequester: FocusRequester,
    focusManager: FocusManager,
) {
    // An empty stack falls back to Home, so back never leaves the destination unset.
    val previous = if (isEmpty()) TvDestination.Home else removeAt(lastIndex)
    // Top-level targets skip the focus clear and go straight to the expanded sidebar, with focus
    // requested after the state change; other targets hide the sidebar until content focus
    // resolves.
    if (previous.isTopLevel()) {
        writeObservedValue(focusTransitioning, false)
        writeObservedValue(navExpanded, true)
        writeObservedValue(destination, previous)
        scope.launch {
            delay(50)
            runCatching { sidebarFocusRequester.requestFocus() }
        }
    } else {
        beginFocusTransition(focusManager, focusTransitioning, navExpanded)
        writeObservedValue(destination, previous)
    }
}

// Returns to the most recent plain entry of the given library (no provider or actor filter),
// dropping everything stacked above it; falls back to a normal back step if there is none.
private fun SnapshotStateList<TvDestination>.clearRelatedResult(
    focusManager: FocusManager,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    scope: CoroutineScope,
    sidebarFocusRequester: FocusRequester,
    library: FederatedLibrary,
) {
    val baseIndex = indexOfLast {
        it is TvDestination.Library &&
            it.library.federatedId == library.federatedId &&
            it.provider.isBlank() &&
            it.actorPpkey.isBlank()
    }
    if (baseIndex >= 0) {
        beginFocusTransition(focusManager, focusTransitioning, navExpanded)
        val target = this[baseIndex]
        // Removing down to and including baseIndex leaves the target off the stack, since it
        // becomes the current destination; e.g. [Home, Library(a), Library(a, provider)] with
        // baseIndex 1 leaves [Home] and shows Library(a). The current destination is not pushed.
        while (size > baseIndex) {
            removeAt(lastIndex)
        }
        writeObservedValue(destination, target)
    } else {
        back(scope, focusTransitioning, navExpanded, destination, sidebarFocusRequester, focusManager)
    }
}

/**
 * Only Home and Playlist count as top-level; every other destination is treated as nested content.
 */
private fun TvDestination.isTopLevel(): Boolean =
    this == TvDestination.Home || this == TvDestination.Playlist
