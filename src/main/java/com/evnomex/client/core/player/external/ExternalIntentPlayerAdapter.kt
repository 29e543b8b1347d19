/*
 * Plays a stream by handing its URL to another app through an ACTION_VIEW intent shown in a
 * chooser, so once launched nothing here can steer playback. prepare is the only call with an
 * outward effect: it starts the chooser and marks the state PLAYING, and release resets it to
 * IDLE. The other transport and track calls do nothing, position and tracks keep their defaults,
 * and nothing in the class emits on events.
 */
package com.evnomex.client.core.player.external

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evnomex.client.core.model.AudioTrack
import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.player.PlayerAdapter
import com.evnomex.client.core.player.PlayerEvent
import com.evnomex.client.core.player.PlayerState
import com.evnomex.client.core.player.PositionInfo
import com.evnomex.client.core.player.TrackInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 외부 플레이어 앱에 Intent 로 영상 URL을 넘긴다. 라운드트립 제어 불가(재생만).
 */
class ExternalIntentPlayerAdapter(
    private val context: Context,
) : PlayerAdapter {

    /**
     * Tracks only this adapter's own calls, IDLE to PLAYING on prepare and back on release, not
     * what the external app is doing.
     */
    private val _playbackState = MutableStateFlow(PlayerState.IDLE)
    override val playbackState: StateFlow<PlayerState> = _playbackState.asStateFlow()

    private val _position = MutableStateFlow(PositionInfo())
    override val position: StateFlow<PositionInfo> = _position.asStateFlow()

    private val _tracks = MutableStateFlow(TrackInfo())
    override val tracks: StateFlow<TrackInfo> = _tracks.asStateFlow()

    private val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 4)
    override val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()

    override fun pause() { /* 외부 앱 제어 불가 — 무시 */ }

    override fun seekTo(positionMs: Long) { /* 외부 앱 seek 불가 — 무시 */ }
    override fun selectSubtitleTrack(trackId: String?) { /* 외부 앱 관리 불가 */ }

    override fun release() {
        _playbackState.value = PlayerState.IDLE
    }

    override fun play() { /* prepare() 시 이미 시작됨 */ }

    override fun setPlaybackSpeed(speed: Float) { /* 불가 — 무시 */ }
    override fun selectAudioTrack(trackId: String) { /* 불가 — 무시 */ }

    override fun prepare(spec: PlaybackSpec) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(spec.streamUrl), "video/*")
            spec.title?.let { putExtra("title", it) }
            if (spec.httpHeaders.isNotEmpty()) {
                // Headers go out as one array of alternating keys and values, e.g. {A=1, B=2}
                // becomes [A, 1, B, 2].
                val flat = spec.httpHeaders.flatMap { (k, v) -> listOf(k, v) }.toTypedArray()
                putExtra("headers", flat)
                // The same headers again as one string of "Key: Value" lines joined by line feeds,
                // e.g. "A: 1\nB: 2".
                val crlf = spec.httpHeaders.entries.joinToString("\n") { "${it.key}: ${it.value}" }
                putExtra("http-header-fields", crlf)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser is the activity actually started, so it needs FLAG_ACTIVITY_NEW_TASK as
        // well, since starting an activity from a non-Activity context without it throws.
        val chooser = Intent.createChooser(intent, spec.title ?: "재생").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
        // Set as soon as the chooser launches, before any app is picked; if startActivity throws,
        // the state stays as it was.
        _playbackState.value = PlayerState.PLAYING
    }

    fun unused(track: AudioTrack) {}
}
