/*
 * Declares how marker spans are handled, with a lookup by name.
 */
package com.evnomex.client.core.playback

/** 마커 구간 처리 모드 — 자동 스킵 / 버튼 눌러 스킵. */
enum class MarkerSkipMode {
    /** 자동 스킵(기본값). */
    AUTO,

    /** 버튼을 눌러 스킵. */
    MANUAL,
    ;

    companion object {
        /**
         * Matches exact constant names case-sensitively, so null, unknown or lowercase keys yield
         * AUTO.
         */
        fun fromKey(key: String?): MarkerSkipMode =
            entries.firstOrNull { it.name == key } ?: AUTO
    }
}
