/*
 * Names three subtitle looks; fromKey matches exact enum names, else STANDARD.
 */
package com.evnomex.client.core.playback

enum class SubtitleStyle {
    STANDARD,
    SHADOW,
    BOXED;

    companion object {
        fun fromKey(key: String?): SubtitleStyle =
            entries.firstOrNull { it.name == key } ?: STANDARD
    }
}
