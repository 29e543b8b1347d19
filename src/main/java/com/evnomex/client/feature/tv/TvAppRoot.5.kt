package com.evnomex.client.feature.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evnomex.client.core.auth.TvQrPairingReceiver
import com.evnomex.client.core.auth.tvPairingQrImage
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.launch

// Lets the TV connect to a Evnomex server by address or log in through a pairing QR code.
@Composable
private fun TvServerConnectScreen(graph: AppGraph) {
    var address by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var qrPayload by remember { mutableStateOf<String?>(null) }
    val pairingReceiver = remember { TvQrPairingReceiver() }
    val scope = rememberCoroutineScope()

    suspend fun connectServer() {
        val trimmed = address.trim()
        // The button is enabled by the untrimmed text, so a whitespace-only address returns here
        // without setting busy or a message.
        if (trimmed.isBlank()) return
        busy = true
        message = null
        runCatching {
            graph.connectAuth()
            val discovered = graph.discoverPairAndLogin(trimmed)
            // The server is selected only after discovery and login both succeed.
            graph.selectAuthServer(discovered.serverId, discovered.preferences.serverUrl)
        }.onFailure {
            message = it.message ?: "Evnomex 서버에 연결하지 못했습니다."
        }
        // runCatching swallows failures, so busy is always reset here, whether the connection
        // succeeded or failed.
        busy = false
    }

    suspend fun pairQr(payload: String?) {
        if (payload.isNullOrBlank()) return
        busy = true
        message = null
        runCatching {
            graph.connectAuth()
            graph.pairAndLogin(payload)
            // Clearing the payload hides the QR image after a successful login. On failure it
            // stays shown and the receiver is resumed.
            qrPayload = null
        }.onFailure {
            message = it.message ?: "QR 코드로 로그인하지 못했습니다."
            pairingReceiver.resume()
        }
        busy = false
    }

    // The pairing receiver is disposed when this screen leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            pairingReceiver.dispose()
        }
    }

    TvAuthFrame(
        title = "Evnomex TV",
        subtitle = "사용할 Evnomex 서버를 연결하세요.",
    ) {
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("서버 주소") },
            singleLine = true,
        )
        TvAuthAction(
            label = if (busy) "연결 확인 중…" else "서버 연결",
            disabled = busy || address.isBlank(),
            onClick = {
                scope.launch { connectServer() }
            },
        )
        TvAuthAction(
            label = if (qrPayload == null) "QR 코드로 로그인" else "QR 코드 새로 만들기",
            disabled = busy,
            onClick = {
                try {
                    qrPayload = pairingReceiver.start()
                    message =
                        "휴대폰과 TV를 같은 네트워크에 연결한 뒤, 휴대폰 기본 카메라가 아니라 Evnomex 모바일 앱의 설정 → 계정 → QR 코드로 TV 로그인에서 스캔하세요."
                    // The payload is read here, right after start() has set it, so this coroutine
                    // pairs against the QR being shown. Pressing again starts a new receiver and a
                    // second pairQr coroutine.
                    scope.launch { pairQr(qrPayload) }
                } catch (e: Exception) {
                    message = e.message ?: "QR 코드를 만들 수 없습니다."
                }
            },
        )
        qrPayload?.let { payload ->
            val qr = remember(payload) { tvPairingQrImage(payload) }
            Image(
                bitmap = qr,
                contentDescription = "Evnomex TV 로그인 QR 코드",
                modifier = Modifier
                    .size(280.dp)
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 16.dp),
            )
        }
        message?.let { text ->
            Text(
                text = text,
                modifier = Modifier.padding(top = 12.dp),
                color = tvOrange,
            )
        }
    }
}
