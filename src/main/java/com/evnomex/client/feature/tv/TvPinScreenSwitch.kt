/*
 * Switches to another account on the given server using the entered PIN, and shows error text only
 * on failure.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph

internal suspend fun TvPinScreenSwitch(
    graph: AppGraph,
    server: ServerConnection,
    pin: MutableState<String>,
    message: MutableState<String?>,
) {
    val outcome = graph.authRepository.switchAccount(
        server.id,
        pin.value,
    )
    // A success leaves any earlier message in place.
    if (outcome is Outcome.Err) message.value = errorText(outcome.error)
}
