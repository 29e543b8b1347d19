/*
 * Ends a Compose disposable effect by calling TvRemoteKeyRouter.uninstall with the owner object it
 * was built with.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.DisposableEffectResult

import com.evnomex.client.feature.playback.TvRemoteKeyRouter

internal class TvYoutubeRemoteDisposable(private val youtubeRemoteOwner: Any) : DisposableEffectResult {
    override fun dispose() {
        TvRemoteKeyRouter.uninstall(youtubeRemoteOwner)
    }
}
