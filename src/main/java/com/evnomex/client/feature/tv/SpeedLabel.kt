package com.evnomex.client.feature.tv

private class SpeedLabel : (Float) -> String {
    /**
     * Delegates to speedLabel so the mapping can be passed as an object.
     */
    override fun invoke(value: Float): String = speedLabel(value)
}
