/*
 * Suspending pointer-input routine that handles taps on a Compose element.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// 탭: 단일=컨트롤 토글, 더블=onCycleUp 호출.
internal suspend fun PointerInputScope.detectTapsAndToggle(
    onCycleUp: () -> Unit,
    floatControls: MutableState<Boolean>,
) {
    // Because onDoubleTap is set, a single tap is reported only after the double-tap timeout
    // passes without a second tap.
    detectTapGestures(
        onDoubleTap = { onCycleUp() },
        onTap = { floatControls.value = !floatControls.value },
    )
}
