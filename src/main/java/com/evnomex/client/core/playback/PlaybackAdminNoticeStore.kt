/*
 * Holds an admin stop-playback notice as observable state: show publishes trimmed text, or a
 * default message when given null or blank text, and dismiss resets it to null.
 */
package com.evnomex.client.core.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 서버 관리자의 재생 중지 안내 메시지를 구독 가능한 상태로 보관한다. */
class PlaybackAdminNoticeStore {
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun show(message: String?) {
        _message.value = message?.trim()?.takeIf { it.isNotEmpty() }
            ?: "서버 관리자가 재생을 중지했습니다."
    }

    fun dismiss() {
        _message.value = null
    }
}
