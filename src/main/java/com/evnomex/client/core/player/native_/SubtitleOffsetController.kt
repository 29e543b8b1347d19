package com.evnomex.client.core.player.native_

/** 자막 렌더 시계를 비파괴로 이동하는 오프셋 값을 보관한다. */
class SubtitleOffsetController {
    /** 렌더러 스레드에서 읽히므로 volatile 이다. 밀리초 입력을 µs로 유지한다. */
    @Volatile
    var offsetUs: Long = 0L
        private set

    /**
     * 양수 = 자막을 더 늦게 표시한다(mpv sub-delay와 같은 방향).
     * 렌더러에 넘겨지는 자막 position에서 같은 값을 빼며, ±10초로 제한한다.
     */
    fun setOffsetMs(offsetMs: Long) {
        // The value is clamped before scaling, so 25_000 ms becomes 10_000_000 µs.
        offsetUs = offsetMs.coerceIn(-10_000L, 10_000L) * 1_000L
    }
}
