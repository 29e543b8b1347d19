/*
 * Maps each platform type to a display label; the when has no else branch, so a new type needs a
 * label here to compile.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.playback.PlatformType

internal class PlatformLabel : (PlatformType) -> String {
    override fun invoke(value: PlatformType): String = platformLabel(value)
}

internal fun platformLabel(value: PlatformType): String = when (value) {
    PlatformType.MOBILE -> "모바일"
    PlatformType.GENERAL -> "일반"
    PlatformType.TV -> "TV"
}
