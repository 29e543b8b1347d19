package com.evnomex.client.feature.playback

import androidx.compose.runtime.DisposableEffectResult

/** Uninstalls TV remote routing for [owner] on disposal. */
internal class TvRemoteUninstallEffect(
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // Pass the same owner that was used when installing routing.
        TvRemoteKeyRouter.uninstall(owner)
    }
}
