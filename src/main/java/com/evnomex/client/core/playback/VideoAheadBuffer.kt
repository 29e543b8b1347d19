package com.evnomex.client.core.playback

/**
 * 재생점 이후에 미리 내려받을 구간의 상한.
 */
enum class VideoAheadBuffer(val durationMs: Int?) {
    /**
     * A null duration means no fixed limit. VideoBufferPolicy turns it into 30 minutes. fromKey
     * restores entries by name, so renaming one resets saved choices to SEC_50.
     */
    MAXIMUM(null),
    SEC_120(120_000),
    SEC_60(60_000),
    SEC_50(50_000),
    SEC_40(40_000),
    SEC_30(30_000),
    SEC_20(20_000),
    SEC_10(10_000),
    ;

    companion object {
        /** name 기반 복원. 모르면 SEC_50. */
        fun fromKey(key: String?): VideoAheadBuffer =
            entries.firstOrNull { it.name == key } ?: SEC_50
    }
}
