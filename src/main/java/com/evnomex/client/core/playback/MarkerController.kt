/*
 * Maps each reported playback position to the marker span that contains it and publishes the
 * result as a StateFlow, which starts hidden until the first position arrives.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.model.Marker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 재생 위치가 속한 마커 구간을 찾아 스킵 상태를 내보낸다(시간 단위=ms). */
class MarkerController(private val markers: List<Marker>) {

    data class SkipState(
        val visible: Boolean,
        val type: String? = null,
        val jumpToMs: Long = 0,
    )

    private val _skip = MutableStateFlow(SkipState(false))
    val skip: StateFlow<SkipState> = _skip.asStateFlow()

    fun onPosition(positionMs: Long) {
        val active =
            markers.firstOrNull { it.startMs <= positionMs && positionMs < it.endMs }
        /**
         * The jump target is the span end, so skipping lands exactly where the span stops
         * matching.
         */
        _skip.value =
            if (active != null) SkipState(visible = true, type = active.type, jumpToMs = active.endMs)
            else SkipState(visible = false)
    }
}
