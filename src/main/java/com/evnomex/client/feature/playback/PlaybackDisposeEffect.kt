/*
 * Teardown run when the player screen's effect is disposed: it finishes the view model's progress,
 * unbinds and releases the native player, then restores a saved TV display mode.
 */
package com.evnomex.client.feature.playback

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView
import com.evnomex.client.core.player.native_.NativePlayerAdapter

/** Tears down playback when the player screen leaves composition. */
internal class PlaybackDisposeEffect(
    private val vm: PlaybackViewModel,
    private val adapter: NativePlayerAdapter,
    private val playerViewRef: MutableState<PlayerView?>,
    private val displayModeRestoreId: MutableState<Int?>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        vm.finishProgress()
        // Unbind the view from the player before the adapter releases it.
        playerViewRef.value?.player = null
        adapter.release()
        // Restore runs only when a mode id was saved and the context is an Activity; otherwise it
        // is skipped.
        displayModeRestoreId.value?.let { savedId ->
            val activity = context as? Activity ?: return
            TvPlaybackDisplayModeCoordinator.restore(activity, savedId)
        }
    }
}
