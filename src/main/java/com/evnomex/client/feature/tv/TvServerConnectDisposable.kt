/*
 * Adapts a TvQrPairingReceiver to a Compose disposable effect result, so disposing the effect
 * stops the receiver.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.DisposableEffectResult
import com.evnomex.client.core.auth.TvQrPairingReceiver

internal class TvServerConnectDisposable(
    private val pairingReceiver: TvQrPairingReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        pairingReceiver.stop()
    }
}
