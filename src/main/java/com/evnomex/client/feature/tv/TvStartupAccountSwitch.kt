/*
 * Switches to an account picked at startup without supplying a PIN, and calls onSelected when the
 * flow may continue.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph

internal suspend fun switchToPickedAccount(
    account: ServerConnection,
    graph: AppGraph,
    onSelected: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    busy.value = true
    // Clears any earlier error before the new attempt.
    message.value = null
    // Computed before the switch, so accounts with a PIN and no auto-login count as needing a PIN.
    val requiresPin = account.pinEnabled && !graph.savedServerStore.isAutoLogin(account.id)
    when (val result = graph.authRepository.switchAccount(account.id, null)) {
        is Outcome.Ok -> onSelected()
        is Outcome.Err -> {
            // Accounts that still need a PIN proceed even when the switch fails.
            if (requiresPin) onSelected()
            else message.value = errorText(result.error)
        }
    }
    busy.value = false
}
