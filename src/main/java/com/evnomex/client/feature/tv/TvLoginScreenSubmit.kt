/*
 * Runs one login attempt and writes its progress, errors and any TOTP challenge into the caller's
 * Compose state holders. A stored challenge token selects the TOTP path; without one, username and
 * password are sent.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import com.evnomex.client.domain.repository.LoginOutcome

internal suspend fun TvLoginScreenSubmit(
    graph: AppGraph,
    server: ServerConnection,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    totpChallenge: MutableState<String?>,
    totp: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    busy.value = true
    // Any message from an earlier attempt is cleared before the request.
    message.value = null
    val outcome = totpChallenge.value?.let {
        graph.authRepository.loginTotp(
            server.baseUrl,
            it,
            totp.value,
            true,
        )
    } ?: graph.authRepository.login(
        server.baseUrl,
        username.value,
        password.value,
    )
    // RequireTotp stores its token, so the next submit takes the TOTP branch. Success changes no
    // state here.
    when (outcome) {
        is Outcome.Ok -> when (val login = outcome.value) {
            is LoginOutcome.RequireTotp -> totpChallenge.value = login.challengeToken
            is LoginOutcome.Success -> Unit
        }
        is Outcome.Err -> message.value = errorText(outcome.error)
    }
    // Reached after either outcome.
    busy.value = false
}
