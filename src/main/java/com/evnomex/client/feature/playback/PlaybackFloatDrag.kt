/*
 * Moves a floating element by drag, keeping its top-left offset inside the stage.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Each Long packs two floats as raw bits: x or width in the high 32 bits, y or height in the low
 * 32 bits.
 */
internal suspend fun PointerInputScope.detectPlaybackFloatDrag(
    defaultFloatOffset: Long,
    floatPx: Long,
    floatOffset: MutableState<Offset?>,
    stageSize: MutableState<IntSize>,
) {
    // With no offset yet, it starts from the default. For example, a stage 1000 wide and an
    // element 200 wide give x within 0..800, and an element wider than the stage stays at 0.
    detectDragGestures(onDrag = { change, dragAmount ->
        change.consume()
        val current =
            floatOffset.value
                ?: Offset(
                    Float.fromBits((defaultFloatOffset shr 32).toInt()),
                    Float.fromBits(defaultFloatOffset.toInt()),
                )
        val stage = stageSize.value
        val fw = Float.fromBits((floatPx shr 32).toInt())
        val fh = Float.fromBits(floatPx.toInt())
        val nx = (current.x + dragAmount.x).coerceIn(0f, (stage.width - fw).coerceAtLeast(0f))
        val ny = (current.y + dragAmount.y).coerceIn(0f, (stage.height - fh).coerceAtLeast(0f))
        floatOffset.value = Offset(nx, ny)
    })
}
