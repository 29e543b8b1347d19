/*
 * Disposal result that unregisters the given observer from the owner's lifecycle, so an observer
 * added in a DisposableEffect stops receiving events once the effect leaves.
 */
package com.evnomex.client.feature.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Drops lifecycle observer on [DisposableEffect] disposal. */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
