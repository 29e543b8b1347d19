package com.evnomex.client.core.playback

/** Android 클라이언트의 실제 플랫폼 정보를 나타내는 고정 구분값. */
enum class PlatformType(val wire: String) {
    MOBILE("mobile"),
    GENERAL("general"),
    TV("tv");

    companion object {
        /**
         * Matches the exact wire string. Null or an unknown value gives null, so renaming a wire
         * value makes saved overrides unreadable.
         */
        fun fromWire(value: String?): PlatformType? = entries.firstOrNull { it.wire == value }
    }
}
