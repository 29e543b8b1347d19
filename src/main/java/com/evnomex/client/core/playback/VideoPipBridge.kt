package com.evnomex.client.core.playback

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 비디오 PiP(Picture in Picture) 연결판. 액티비티·비디오 UI·수신기(VideoPipActionReceiver)가
 * 서로 다른 라이프사이클에서 만나야 해서 정적 브릿지로 묶었다.
 *
 * - PiP 진입 콜백([requestEnter])과 "상태 바뀜" 콜백([requestRefresh])을 등록해 쓴다.
 * - 노티 버튼은 [VideoPipActionReceiver] → [dispatch] → [actions]로 전달된다.
 */
object VideoPipBridge {
    /**
     * These strings must match the actions set on the notification button intents, or the receiver
     * ignores the taps.
     */
    const val ACTION_TOGGLE = "com.evnomex.client.video.TOGGLE"
    const val ACTION_FORWARD = "com.evnomex.client.video.SEEK_FORWARD"
    const val ACTION_BACK = "com.evnomex.client.video.SEEK_BACK"

    /** 현재 PiP 상태. */
    private val _inPip = MutableStateFlow(false)
    val inPip: StateFlow<Boolean> = _inPip.asStateFlow()

    /**
     * tryEmit never suspends. Up to 8 actions wait for a slow collector, and with no collector an
     * action is simply lost.
     */
    private val _actions = MutableSharedFlow<VideoPipAction>(
        extraBufferCapacity = 8,
    )
    val actions: SharedFlow<VideoPipAction> = _actions.asSharedFlow()

    /** 화면이 재생 중인지. */
    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing.asStateFlow()

    /** PiP 진입 콜백: 진입에 성공하면 true를 돌린다. */
    @Volatile
    var requestEnter: (() -> Boolean)? = null

    /** PiP 중 재생 상태가 바뀌면 불리는 갱신 콜백. */
    @Volatile
    var requestRefresh: (() -> Unit)? = null

    /** 진입 콜백이 등록돼 있는지. */
    val supported: Boolean
        get() = requestEnter != null

    /**
     * The value is set before the refresh, so the callback reads the new state. While not in PiP,
     * no refresh runs.
     */
    fun setPlaying(value: Boolean) {
        _playing.value = value
        // PiP 중일 때만 갱신을 요청한다.
        if (_inPip.value) requestRefresh?.invoke()
    }

    /**
     * Changing PiP state triggers no refresh.
     */
    fun setInPip(value: Boolean) {
        _inPip.value = value
    }

    /** 등록된 진입 콜백을 부른다. 콜백이 없으면 false. */
    fun enter(): Boolean = requestEnter?.invoke() ?: false

    /**
     * The tryEmit result is ignored, so an action that does not fit is dropped without notice.
     */
    fun dispatch(action: VideoPipAction) {
        _actions.tryEmit(action)
    }
}
