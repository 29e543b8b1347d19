package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchTvLogin(
    scope: CoroutineScope,
    graph: AppGraph,
    server: ServerConnection?,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    totpChallenge: MutableState<Boolean>,
    totp: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    scope.launch { tvLoginBody(graph, server, busy, message, totpChallenge, totp, username, password) }
}

@Composable
private fun TvPinScreen(graph: AppGraph, server: ServerConnection) {
    // Keyed on server.id, so switching servers starts with an empty PIN.
    var pin by remember(server.id) { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    TvAuthFrame("프로필 잠금", server.username) {
        OutlinedTextField(pin, {
            // Keeps digits only and at most 8, so "12a345678901" becomes "12345678".
            pin = it.filter(Char::isDigit).take(8)
        }, Modifier.fillMaxWidth(), label = { Text("PIN") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
        TvAuthAction("잠금 해제", pin.isBlank()) {
            scope.launch { runCatching { graph.tokens.unlockAdult(server.id, pin) }
                .onSuccess { message = null }
                .onFailure { message = it.tvAuthMessage() } }
        }
        message?.let { Text(it, Modifier.padding(top = 12.dp), color = TvOrange) }
    }
}

@Composable
private fun TvAuthFrame(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) = CinematicBackground(null) {
    Column(Modifier.align(Alignment.Center)) {
        Text(title)
        Text(subtitle)
        content()
    }
}

private suspend inline fun tvLoginBody(
    graph: AppGraph,
    server: ServerConnection?,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    totpChallenge: MutableState<Boolean>,
    totp: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    // With no server the call returns before busy is set, so nothing changes.
    val target = server ?: return
    busy.value = true
    message.value = null
    // The TOTP code is sent only while a challenge is active; otherwise takeIf yields null and the
    // login carries no code.
    runCatching { graph.tokens.login(target.id, target.endpoint, LoginRequest(username.value, password.value, totp.value.takeIf { totpChallenge.value })) }
        .onFailure { if (it.tvTotpRequired()) { totpChallenge.value = true; totp.value = "" } else message.value = it.tvAuthMessage() }
        .onSuccess { password.value = ""; totpChallenge.value = false; totp.value = "" }
    // runCatching absorbs the failure, so busy is cleared after either outcome.
    busy.value = false
}
