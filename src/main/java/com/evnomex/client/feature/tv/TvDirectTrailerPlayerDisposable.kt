/*
 * Releases the held ExoPlayer when the Compose effect is disposed, freeing the player's resources;
 * it cannot be reused afterwards.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class TvDirectTrailerPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
