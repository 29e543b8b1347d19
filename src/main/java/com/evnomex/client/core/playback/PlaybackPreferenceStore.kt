/*
 * Persists playback preferences in a private SharedPreferences file, with a getter and setter pair
 * per setting that reads with a default and writes with apply. The subtitle appearance settings
 * also feed one StateFlow, which is loaded from storage at construction. Each subtitle setter
 * writes the value and then copies it into the flow, so observers see what later getters return.
 * The other settings are not observable and are read only on demand.
 */
package com.evnomex.client.core.playback

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 재생 제어 선호(seek 길이, 버퍼, 자막 외형, 마커 건너뛰기 등)를 기기에 영속 저장한다.
 * seek 길이 값은 초(sec) 단위이다.
 */
class PlaybackPreferenceStore(context: Context) {
    /**
     * Must be declared before _subtitleAppearance, because that initializer reads through prefs
     * during construction.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 저장된 자막 외형을 구독 가능한 상태로 가진다. */
    private val _subtitleAppearance = MutableStateFlow(readSubtitleAppearance())
    /**
     * Changes only through the subtitle setters below, not through edits made elsewhere to the
     * same preference file.
     */
    val subtitleAppearance = _subtitleAppearance.asStateFlow()

    /** 좌측 짧은 이동(되감기, 기본 5초). */
    fun seekBackSeconds(): Int = prefs.getInt(KEY_BACK, DEFAULT_BACK)

    /** 우측 짧은 이동(앞으로, 기본 15초). */
    fun seekForwardSeconds(): Int = prefs.getInt(KEY_FORWARD, DEFAULT_FORWARD)

    /**
     * Stores the value as given, with no range check; the forward, countdown and speed setters
     * behave the same way.
     */
    fun setSeekBackSeconds(seconds: Int) {
        prefs.edit().putInt(KEY_BACK, seconds).apply()
    }

    fun setSeekForwardSeconds(seconds: Int) {
        prefs.edit().putInt(KEY_FORWARD, seconds).apply()
    }

    /** 비디오 시작 버퍼(ms). 1000~5000 으로 제한한다. */
    fun videoStartupBufferMs(): Int =
        prefs.getInt(KEY_VIDEO_STARTUP_BUFFER, DEFAULT_VIDEO_STARTUP_BUFFER).coerceIn(1_000, 5_000)

    /**
     * Clamped here and again on read, so even an out-of-range stored value comes back in range.
     * For example, 7000 is stored as 5000 and 800 as 1000.
     */
    fun setVideoStartupBufferMs(milliseconds: Int) {
        prefs.edit().putInt(KEY_VIDEO_STARTUP_BUFFER, milliseconds.coerceIn(1_000, 5_000)).apply()
    }

    /** 비디오 앞버퍼 설정. */
    fun videoAheadBuffer(): VideoAheadBuffer = VideoAheadBuffer.fromKey(prefs.getString(KEY_VIDEO_AHEAD_BUFFER, null))

    /**
     * Enum settings are stored by constant name and read back through fromKey, which gets null
     * when the key is absent.
     */
    fun setVideoAheadBuffer(buffer: VideoAheadBuffer) {
        prefs.edit().putString(KEY_VIDEO_AHEAD_BUFFER, buffer.name).apply()
    }

    /** 음악 재생 품질. */
    fun musicQuality(): MusicQuality = MusicQuality.fromKey(prefs.getString(KEY_MUSIC_QUALITY, null))

    fun setMusicQuality(quality: MusicQuality) {
        prefs.edit().putString(KEY_MUSIC_QUALITY, quality.name).apply()
    }

    /** 자막 스타일. */
    fun subtitleStyle(): SubtitleStyle = SubtitleStyle.fromKey(prefs.getString(KEY_SUBTITLE_STYLE, null))

    /**
     * Writes storage first, then replaces only the style in the current appearance and leaves the
     * other subtitle fields in the flow unchanged.
     */
    fun setSubtitleStyle(style: SubtitleStyle) {
        prefs.edit().putString(KEY_SUBTITLE_STYLE, style.name).apply()
        _subtitleAppearance.value = _subtitleAppearance.value.copy(style = style)
    }

    /**
     * Normalizes on read as well, so a value saved without normalization is still adjusted before
     * it is returned.
     */
    fun subtitleTextSizeSp(): Int = normalizedSubtitleTextSizeSp(prefs.getInt(KEY_SUBTITLE_TEXT_SIZE_SP, DEFAULT_SUBTITLE_TEXT_SIZE_SP))

    /**
     * Normalizes once and uses that same value for both storage and the flow.
     */
    fun setSubtitleTextSizeSp(sizeSp: Int) {
        val normalized = normalizedSubtitleTextSizeSp(sizeSp)
        prefs.edit().putInt(KEY_SUBTITLE_TEXT_SIZE_SP, normalized).apply()
        _subtitleAppearance.value = _subtitleAppearance.value.copy(textSizeSp = normalized)
    }

    /** 자막 글자색. 기본 흰색. */
    fun subtitleForegroundColor(): Int = prefs.getInt(KEY_SUBTITLE_FOREGROUND_COLOR, DEFAULT_SUBTITLE_FOREGROUND_COLOR)

    /**
     * Unlike the other subtitle setters, the color is stored and published unchanged, because the
     * getter also reads it without normalization.
     */
    fun setSubtitleForegroundColor(color: Int) {
        prefs.edit().putInt(KEY_SUBTITLE_FOREGROUND_COLOR, color).apply()
        _subtitleAppearance.value = _subtitleAppearance.value.copy(foregroundColor = color)
    }

    fun subtitleFontWeight(): Int = normalizedSubtitleFontWeight(prefs.getInt(KEY_SUBTITLE_FONT_WEIGHT, DEFAULT_SUBTITLE_FONT_WEIGHT))

    fun setSubtitleFontWeight(weight: Int) {
        val normalized = normalizedSubtitleFontWeight(weight)
        prefs.edit().putInt(KEY_SUBTITLE_FONT_WEIGHT, normalized).apply()
        _subtitleAppearance.value = _subtitleAppearance.value.copy(fontWeight = normalized)
    }

    fun subtitleBackgroundTransparency(): Int =
        normalizedSubtitleBackgroundTransparency(prefs.getInt(KEY_SUBTITLE_BACKGROUND_TRANSPARENCY, DEFAULT_SUBTITLE_BACKGROUND_TRANSPARENCY))

    fun setSubtitleBackgroundTransparency(percent: Int) {
        val normalized = normalizedSubtitleBackgroundTransparency(percent)
        prefs.edit().putInt(KEY_SUBTITLE_BACKGROUND_TRANSPARENCY, normalized).apply()
        _subtitleAppearance.value = _subtitleAppearance.value.copy(backgroundTransparency = normalized)
    }

    fun subtitleBottomPosition(): Int = normalizedSubtitleBottomPosition(prefs.getInt(KEY_SUBTITLE_BOTTOM_POSITION, DEFAULT_SUBTITLE_BOTTOM_POSITION))

    fun setSubtitleBottomPosition(position: Int) {
        val normalized = normalizedSubtitleBottomPosition(position)
        prefs.edit().putInt(KEY_SUBTITLE_BOTTOM_POSITION, normalized).apply()
        _subtitleAppearance.value = _subtitleAppearance.value.copy(bottomPosition = normalized)
    }

    /**
     * Builds the appearance from the individual getters, so the initial flow value gets the same
     * defaults and normalization as direct reads.
     */
    private fun readSubtitleAppearance() = SubtitleAppearance(
        style = subtitleStyle(),
        textSizeSp = subtitleTextSizeSp(),
        foregroundColor = subtitleForegroundColor(),
        fontWeight = subtitleFontWeight(),
        backgroundTransparency = subtitleBackgroundTransparency(),
        bottomPosition = subtitleBottomPosition()
    )

    /** 자동재생 카운트다운 초. 기본 10초. */
    fun autoplayCountdownSeconds(): Int = prefs.getInt(KEY_AUTOPLAY_COUNTDOWN, DEFAULT_AUTOPLAY_COUNTDOWN)

    /**
     * Not part of any flow; callers must read the countdown again whenever they need it.
     */
    fun setAutoplayCountdownSeconds(seconds: Int) {
        prefs.edit().putInt(KEY_AUTOPLAY_COUNTDOWN, seconds).apply()
    }

    /** 소개(인트로) 마커 건너뛰기 동작. */
    fun introMode(): MarkerSkipMode = MarkerSkipMode.fromKey(prefs.getString(KEY_INTRO_MODE, null))

    /**
     * Intro and credits modes use separate keys, so each marker type keeps its own skip behavior.
     */
    fun setIntroMode(mode: MarkerSkipMode) {
        prefs.edit().putString(KEY_INTRO_MODE, mode.name).apply()
    }

    /** 크레딧 마커 건너뛰기 동작. */
    fun creditsMode(): MarkerSkipMode = MarkerSkipMode.fromKey(prefs.getString(KEY_CREDITS_MODE, null))

    fun setCreditsMode(mode: MarkerSkipMode) {
        prefs.edit().putString(KEY_CREDITS_MODE, mode.name).apply()
    }

    /** 테마곡 재생 여부. 기본 켜짐. */
    fun themeSongEnabled(): Boolean = prefs.getBoolean(KEY_THEME_SONG_ENABLED, DEFAULT_THEME_SONG_ENABLED)

    fun setThemeSongEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_THEME_SONG_ENABLED, enabled).apply()
    }

    /** 기본 재생 속도. 기본 1.0. */
    fun defaultPlaybackSpeed(): Float = prefs.getFloat(KEY_PLAYBACK_SPEED, DEFAULT_PLAYBACK_SPEED)

    /**
     * Stored as a Float with no range check; the default of 1.0f applies only while the key is
     * absent.
     */
    fun setDefaultPlaybackSpeed(speed: Float) {
        prefs.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()
    }

    /**
     * The key strings are the names persisted on the device. Renaming one leaves earlier saved
     * values under the old name, so reads behave as if nothing had been stored.
     */
    private companion object {
        const val PREFS_NAME = "playback_controls"
        const val KEY_BACK = "seek_back_seconds"
        const val KEY_FORWARD = "seek_forward_seconds"
        const val KEY_VIDEO_STARTUP_BUFFER = "video_startup_buffer_ms"
        const val KEY_VIDEO_AHEAD_BUFFER = "video_ahead_buffer"
        const val DEFAULT_VIDEO_STARTUP_BUFFER = 1_500
        const val KEY_MUSIC_QUALITY = "music_quality"
        const val KEY_SUBTITLE_STYLE = "subtitle_style"
        const val KEY_SUBTITLE_TEXT_SIZE_SP = "subtitle_text_size_sp"
        const val KEY_SUBTITLE_FOREGROUND_COLOR = "subtitle_foreground_color"
        const val KEY_SUBTITLE_FONT_WEIGHT = "subtitle_font_weight"
        const val KEY_SUBTITLE_BACKGROUND_TRANSPARENCY = "subtitle_background_transparency"
        const val KEY_SUBTITLE_BOTTOM_POSITION = "subtitle_bottom_position"
        const val KEY_AUTOPLAY_COUNTDOWN = "autoplay_countdown_seconds"
        const val KEY_INTRO_MODE = "intro_marker_mode"
        const val KEY_CREDITS_MODE = "credits_marker_mode"
        const val KEY_THEME_SONG_ENABLED = "theme_song_enabled"
        const val KEY_PLAYBACK_SPEED = "default_playback_speed"

        /**
         * These defaults are returned by the matching getters only while no value has been saved
         * for that key.
         */
        const val DEFAULT_BACK = 5
        const val DEFAULT_FORWARD = 15
        const val DEFAULT_AUTOPLAY_COUNTDOWN = 10
        const val DEFAULT_THEME_SONG_ENABLED = true
        const val DEFAULT_PLAYBACK_SPEED = 1.0f
    }
}
