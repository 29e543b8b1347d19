/*
 * Deletes the current account using the PIN held in deletePin, hands the result to tvAccountFinish
 * and then sets the stored PIN to null.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.di.AppGraph

internal suspend fun tvAccountDelete(
    graph: AppGraph,
    busy: MutableState<Boolean>,
    deletePin: MutableState<String?>,
    message: MutableState<String?>
) {
    tvAccountSetBusy(busy, true)
    val pinValue = deletePin.tvAccountDeletePin()
    tvAccountFinish(message, busy, graph.authRepository.deleteCurrentAccount(pinValue))
    deletePin.setTvAccountDeletePin(null)
}
