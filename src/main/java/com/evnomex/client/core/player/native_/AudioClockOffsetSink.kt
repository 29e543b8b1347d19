package com.evnomex.client.core.player.native_

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/**
 * 클럭 기반 싱크 보정 — 오디오 싱크가 보고하는 재생 위치에 고정 오프셋(마이크로초)을 더한다.
 * 위치가 아직 정해지지 않은 경우는 그대로 두고, 결과는 0 미만으로 내려가지 않는다.
 */
@OptIn(UnstableApi::class)
internal class AudioClockOffsetSink(
    sink: AudioSink,
    private val offsetUs: Long,
) : ForwardingAudioSink(sink) {
    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val pos = super.getCurrentPositionUs(sourceEnded)
        // CURRENT_POSITION_NOT_SET passes through untouched, so the offset never makes it look
        // like a real position. For example, 100000 µs with an offset of -250000 gives 0, not a
        // negative value.
        return if (pos == AudioSink.CURRENT_POSITION_NOT_SET) pos else (pos + offsetUs).coerceAtLeast(0L)
    }
}
