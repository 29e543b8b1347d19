package com.evnomex.client.feature.tv

internal class StartupBufferLabel : (Int) -> String {
    /**
     * Delegates to startupBufferLabel so the mapping can be passed as an object.
     */
    override fun invoke(value: Int): String = startupBufferLabel(value)
}

/** Milliseconds as seconds with one decimal: 1500 reads "1.5초". */
internal fun startupBufferLabel(value: Int): String = "${value / 1000}.${value % 1000 / 100}초"
