/*
 * Sets busy, verifies the PIN through the auth repository and passes the result to
 * tvAccountFinish.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.di.AppGraph

internal suspend fun tvAccountVerifyPin(
    graph: AppGraph,
    pin: String,
    busy: MutableState<Boolean>,
    showSetPin: MutableState<Boolean>,
    message: MutableState<String?>
) {
    tvAccountSetBusy(busy, true)

    // The trailing lambda given to tvAccountFinish sets showSetPin to true.
    tvAccountFinish(message, busy, graph.authRepository.verifyPin(pin)) {
        setTvAccountShowSetPin(showSetPin, true)
    }
}
