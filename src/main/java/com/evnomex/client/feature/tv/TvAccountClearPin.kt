/*
 * Sets busy, then asks the auth repository to clear the PIN and passes the result to
 * tvAccountFinish.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.di.AppGraph

internal suspend fun tvAccountClearPin(
    graph: AppGraph,
    pin: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    tvAccountSetBusy(busy, true)
    tvAccountFinish(message, busy, graph.authRepository.clearPin(pin))
}
