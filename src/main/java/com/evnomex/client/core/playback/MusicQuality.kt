/*
 * Lists music quality levels, each paired with an optional kbps value.
 */
package com.evnomex.client.core.playback

/** 음악 재생 음질과 대응하는 비트레이트(kbps).
 *
 * [MAX] 는 비트레이트 지정 없음. 알 수 없는 키는 MAX 로 처리. */
enum class MusicQuality(val bitrateKbps: Int?) {
    MAX(null),
    KBPS_320(320),
    KBPS_256(256),
    KBPS_192(192),
    KBPS_128(128),
    ;

    companion object {
        /**
         * The comparison is case-sensitive against constant names, so "kbps_320" resolves to MAX.
         */
        fun fromKey(key: String?): MusicQuality =
            entries.firstOrNull { it.name == key } ?: MAX
    }
}
