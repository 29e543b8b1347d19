/*
 * Forwards rendering to the wrapped renderer after subtracting the controller's current offset
 * from the position, clamped at zero, so positive offsets show subtitles later.
 */
package com.evnomex.client.core.player.native_

import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer

/** 텍스트 decoder/cues 계약은 그대로 두고 renderer 입력 시계만 이동한다. */
internal class SubtitleOffsetRenderer(
    renderer: Renderer,
    private val offset: SubtitleOffsetController,
) : ForwardingRenderer(renderer) {
    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        super.render((positionUs - offset.offsetUs).coerceAtLeast(0), elapsedRealtimeUs)
    }
}
