/*
 * Process-wide holder that setManager fills and the service reads without locking. The volatile
 * field makes the latest write visible to other threads.
 */
package com.evnomex.client.core.audio

/**
 * 음악 재생 연결판. AppGraph가 만든 [AudioPlaybackManager]를 등록해 두고, 앱 그래프에 닿지 못하는
 * [AudioPlaybackService](음성 검색·시스템 미디어 버튼)가 여기서 꺼내 쓴다.
 */
object AudioPlaybackBridge {
    /** Null until AppGraph registers its manager; read from the service on the main thread. */
    @Volatile
    var manager: AudioPlaybackManager? = null
        private set

    fun setManager(manager: AudioPlaybackManager) {
        this.manager = manager
    }
}
