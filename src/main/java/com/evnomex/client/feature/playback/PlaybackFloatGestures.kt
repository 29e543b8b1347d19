/*
 * Starts tap and drag detection for the floating element as two concurrent coroutines in the
 * caller's scope, both reading the same pointer input.
 */
package com.evnomex.client.feature.playback

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchFloatGestures(
    scope: PointerInputScope,
    onCycleUp: () -> Unit,
    floatControls: MutableState<Boolean>,
    defaultFloatOffset: Long,
    floatPx: Long,
    floatOffset: MutableState<Offset?>,
    stageSize: MutableState<IntSize>,
) {
    // Separate launches keep the suspending tap and drag detectors running side by side instead of
    // one waiting on the other.
    launch {
        scope.detectTapsAndToggle(
            onCycleUp = onCycleUp,
            floatControls = floatControls,
        )
    }
    launch {
        scope.detectPlaybackFloatDrag(
            defaultFloatOffset = defaultFloatOffset,
            floatPx = floatPx,
            floatOffset = floatOffset,
            stageSize = stageSize,
        )
    }
}
