package com.evnomex.client.feature.tv

private class StartupBufferLabel : (Int) -> String {
    /**
     * Delegates to startupBufferLabel so the mapping can be passed as an object.
     */
    override fun invoke(value: Int): String = startupBufferLabel(value)
}
