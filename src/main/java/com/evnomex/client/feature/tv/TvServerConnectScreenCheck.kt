/*
 * Checks the entered server address. If the server is healthy, it is marked as needing login;
 * otherwise the error text is shown.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph

internal suspend fun TvServerConnectScreenCheck(
    graph: AppGraph,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    address: MutableState<String>,
) {
    busy.value = true
    // This clears any stale error while the check runs.
    message.value = null
    when (val outcome = graph.serverRepository.checkHealth(address.value)) {
        is Outcome.Ok -> graph.sessionManager.setNeedsLogin(
            ServerConnection(0, outcome.value, outcome.value),
        )
        is Outcome.Err -> message.value = errorText(outcome.error)
    }
    busy.value = false
}
