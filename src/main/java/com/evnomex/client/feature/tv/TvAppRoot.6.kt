package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.launch

@Composable
private fun TvLoginScreen(graph: AppGraph, server: ServerConnection) {
    // Form state is reset whenever the target server changes.
    var username by remember(server.baseUrl) { mutableStateOf(server.username) }
    var password by remember(server.baseUrl) { mutableStateOf("") }
    var totpChallenge by remember(server.baseUrl) { mutableStateOf<String?>(null) }
    // Unlike the fields above, these are not keyed on the server, so they survive a server change.
    var totp by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    TvAuthFrame(title = "Evnomex TV 로그인", subtitle = server.baseUrl) {
        if (totpChallenge == null) {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("사용자 이름") },
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                label = { Text("비밀번호") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
        } else {
            Text("2단계 인증 코드를 입력하세요.", modifier = Modifier.padding(bottom = 12.dp), color = tvMuted)
            OutlinedTextField(
                value = totp,
                // Keep only digits, at most 8 of them.
                onValueChange = { totp = it.filter(Char::isDigit).take(8) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("인증 코드") },
                singleLine = true
            )
        }
        TvAuthAction(
            label = if (busy) "확인 중…" else "로그인",
            disabled = busy || totpChallenge == null && (username.isBlank() || password.isBlank()) || totpChallenge != null && totp.isBlank(),
            onClick = {
                scope.launch {
                    busy = true
                    // Clear the previous outcome so a stale error is not shown during the new
                    // attempt.
                    message = null
                    val result = if (totpChallenge == null) {
                        graph.repository.login(username, password)
                    } else {
                        // Non-null here, since the check above runs with no suspension before this
                        // call.
                        graph.repository.verifyTotp(totpChallenge!!, totp)
                    }
                    busy = false
                    message = result.recordError()
                    // A successful result carrying a challenge switches the form to code entry; a
                    // failure or a null value keeps the current stage, so a rejected code leaves
                    // the code field showing.
                    totpChallenge = result.getOrNull() ?: totpChallenge
                }
            }
        )
        message?.let { Text(it, modifier = Modifier.padding(top = 12.dp), color = tvOrange) }
    }
}
