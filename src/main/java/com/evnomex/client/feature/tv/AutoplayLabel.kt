package com.evnomex.client.feature.tv

internal class AutoplayLabel : (Int) -> String {
    /**
     * Delegates to autoplayLabel so the mapping can be passed as an object.
     */
    override fun invoke(seconds: Int): String = autoplayLabel(seconds)
}

/** Countdown before the next episode starts; 0 turns autoplay off. */
internal fun autoplayLabel(seconds: Int): String = if (seconds <= 0) "끄기" else "${seconds}초 후 자동 재생"
