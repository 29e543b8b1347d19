/*
 * Calls onMinimize at most once per gesture, only after the last finger lifts and only if the net
 * move from the first touch is a long, mostly vertical drag.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.math.abs

// 핀치 상하폭에 민감하지 않도록 큰 세로 임계값 + 우선 세로 드래그일 때만 PiP 최소화
internal class PipGestureHandler(
    private val onMinimize: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Using the Final pass with requireUnconsumed false means touches are still seen after
            // other handlers have consumed them.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            var last: Offset = down.position
            while (true) {
                val ev = awaitPointerEvent(pass = PointerEventPass.Final)
                // Only the first change's position is tracked; an event with no changes keeps the
                // previous one.
                last = ev.changes.firstOrNull()?.position ?: last
                if (!ev.changes.any { it.pressed }) {
                    val dx = last.x - down.position.x
                    val dy = last.y - down.position.y
                    // 핀치 상하폭에 민감하지 않도록 큰 세로 임계값 + 세로가 우선일 때만
                    if (abs(dy) > 140f && abs(dy) > abs(dx) * 1.25f) onMinimize()
                    break
                }
            }
        }
    }
}
