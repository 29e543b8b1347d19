/*
 * Sets busy before the suspending setPin call, which receives both the PIN and its confirmation,
 * and passes the result to tvAccountFinish.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.di.AppGraph

internal suspend fun tvAccountSetPin(
    graph: AppGraph,
    pin: String,
    confirmation: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    tvAccountSetBusy(busy, true)
    tvAccountFinish(message, busy, graph.authRepository.setPin(pin, confirmation))
}
