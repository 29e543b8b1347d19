package com.evnomex.client.core.player.native_

import android.content.Context
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer

/**
 * 싱크 보정을 적용하는 렌더러 팩토리:
 *  - 오디오: syncOffsetMs 가 0 이 아니면 오디오 싱크를 [AudioClockOffsetSink]로 감싸 클럭을 옮긴다.
 *  - 자막: 텍스트 렌더러를 [SubtitleOffsetRenderer]로 감싸 자막 오프셋을 적용한다.
 */
@OptIn(UnstableApi::class)
class AudioSyncRenderersFactory(
    context: Context,
    private val syncOffsetMs: Int,
    private val subtitleOffset: SubtitleOffsetController,
) : DefaultRenderersFactory(context) {

    /**
     * The offset is converted from milliseconds to microseconds, so 120 ms becomes 120000 µs added
     * to every reported position.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioOutputPlaybackParams: Boolean,
    ): AudioSink {
        // The sink keeps the same float and playback-parameter flags as the default, so the clock
        // offset is the only difference.
        val base = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParams)
            .build()
        // 0 이면 감싸지 않음.
        return if (syncOffsetMs == 0) base else AudioClockOffsetSink(base, syncOffsetMs * 1000L)
    }

    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>,
    ) {
        val real = TextRenderer(output, outputLooper)
        // Decode subtitle samples inside the renderer (legacy decoding) instead of during extraction.
        @Suppress("DEPRECATION")
        real.experimentalSetLegacyDecodingEnabled(true)
        // Only the wrapped renderer is added, so it replaces the default text renderer and no
        // unwrapped text renderer is present.
        out.add(SubtitleOffsetRenderer(real, subtitleOffset))
    }
}
