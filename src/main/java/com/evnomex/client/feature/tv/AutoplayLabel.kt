package com.evnomex.client.feature.tv

private class AutoplayLabel : (Int) -> String {
    /**
     * Delegates to autoplayLabel so the mapping can be passed as an object.
     */
    override fun invoke(mode: Int): String = autoplayLabel(mode)
}
