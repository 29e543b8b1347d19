/*
 * Persists the TV audio mode, PCM channel layout and sync offset in private shared preferences and
 * exposes them as one StateFlow policy. Each setter writes its key, then rebuilds the whole policy
 * through read(), which falls back to AUTO, STEREO and 0 for missing or unknown values and clamps
 * the offset to -1000..1000.
 */
package com.evnomex.client.core.playback

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 앱에서 고른 TV 오디오 정책을 저장하고 상태로 노출한다.
 */
class TvAudioPreferenceStore(
    context: Context,
) {
    private val prefs = context.getSharedPreferences("tv_audio_output", Context.MODE_PRIVATE)
    /**
     * prefs must be initialised above this line, because read() runs here during construction.
     */
    private val _policy = MutableStateFlow(read())

    val policy: StateFlow<TvAudioPolicy> = _policy.asStateFlow()

    fun current(): TvAudioPolicy = _policy.value

    fun setMode(mode: TvAudioMode) {
        prefs.edit().putString(KEY_MODE, mode.name).apply()
        // apply() updates the in-memory preferences at once, so read() already sees the new mode.
        _policy.value = read()
    }

    fun setPcmChannels(channels: TvPcmChannels) {
        prefs.edit().putString(KEY_CHANNELS, channels.name).apply()
        _policy.value = read()
    }

    fun setSyncOffsetMs(offsetMs: Int) {
        prefs.edit().putInt(KEY_SYNC_OFFSET_MS, offsetMs.coerceIn(-1000, 1000)).apply()
        _policy.value = read()
    }

    private fun read(): TvAudioPolicy {
        val mode = prefs.getString(KEY_MODE, null)
            ?.let { raw -> TvAudioMode.entries.firstOrNull { it.name == raw } }
            ?: TvAudioMode.AUTO
        val channels = prefs.getString(KEY_CHANNELS, null)
            ?.let { raw -> TvPcmChannels.entries.firstOrNull { it.name == raw } }
            ?: TvPcmChannels.STEREO
        val syncOffsetMs = prefs.getInt(KEY_SYNC_OFFSET_MS, 0).coerceIn(-1000, 1000)
        return TvAudioPolicy(mode, channels, syncOffsetMs)
    }

    private companion object {
        const val KEY_MODE = "mode"
        const val KEY_CHANNELS = "pcm_channels"
        const val KEY_SYNC_OFFSET_MS = "sync_offset_ms"
    }
}
