package com.evnomex.client.feature.tv

import com.evnomex.client.core.playback.PlatformType

private class PlatformLabel : (PlatformType) -> String {
    /**
     * Delegates to platformLabel so the mapping can be passed as an object.
     */
    override fun invoke(value: PlatformType): String = platformLabel(value)
}
