package com.evnomex.client.core.player

import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.playback.CloudDirectSession
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 플레이어 동작의 엔진 독립 계약.
 */
interface PlayerAdapter {
    /** 재생 사양에 따라 플레이어를 준비한다. */
    fun prepare(spec: PlaybackSpec)
    /**
     * Members up to release have no default, so every engine must implement them.
     */
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun selectAudioTrack(trackId: String)
    fun selectSubtitleTrack(trackId: String?)
    fun release()

    /** 뒤로/앞으로 건너뛰기. 기본 구현은 아무것도 하지 않는다. */
    fun seekBack() {}
    /**
     * Like seekBack, this does nothing unless an engine overrides it, so callers cannot count on a
     * jump.
     */
    fun seekForward() {}

    /** 자막 타이밍 보정(ms). */
    fun setSubtitleOffsetMs(offsetMs: Long) {}

    /** 비디오 품질(트랙) 선택. */
    fun selectVideoTrack(trackId: String?) {}

    /** 현재 위치를 즉시 갱신한다. */
    fun refreshPosition() {}

    /**
     * 같은 플레이어 인스턴스에서 재생 중인 스트림 주소를 교체한다.
     */
    fun switchStream(
        url: String,
        headers: Map<String, String> = emptyMap(),
        assetRevision: String? = null,
    ) {}

    /**
     * 활성 소스에 asset revision을 연결한다.
     */
    fun bindAssetRevision(revision: String?) {}

    /** Returns true only when the engine accepted a cloud-direct source. */
    fun activateCloudDirect(session: CloudDirectSession): Boolean = false

    /** Best-effort cloud credential preflight. No-op by default. */
    fun preflightCloudCredentials() {}

    /** The cloud-direct session serving the current source, or null. */
    val activeCloudDirectSession: CloudDirectSession?
        get() = null

    /**
     * State is exposed as StateFlows, so new collectors read the latest value at once. One-off
     * signals go through the events SharedFlow.
     */
    val playbackState: StateFlow<PlayerState>
    val position: StateFlow<PositionInfo>
    val tracks: StateFlow<TrackInfo>
    val events: SharedFlow<PlayerEvent>
}
