/*
 * Formats a playback speed multiplier with an x suffix, tagging exactly 1.0 as the normal speed.
 */
package com.evnomex.client.feature.tv

internal class SpeedLabel : (Float) -> String {
    override fun invoke(value: Float): String = speedLabel(value)
}

/** 1.0 reads "1x", 1.25 reads "1.25x". */
internal fun speedLabel(value: Float): String =
    "${value.toString().removeSuffix(".0")}x" + if (value == 1f) " (보통)" else ""
