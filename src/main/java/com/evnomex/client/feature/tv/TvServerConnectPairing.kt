/*
 * Waits for a QR pairing delivery, then logs in with the delivered ticket, writing progress and
 * error text into Compose state that the caller observes.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.core.auth.TvQrPairingReceiver
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.CancellationException

internal suspend fun pairTvServerConnection(
    pairingReceiver: TvQrPairingReceiver,
    graph: AppGraph,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    qrPayload: MutableState<String?>,
) {
    try {
        // busy is raised only after a delivery arrives, so waiting alone does not mark the screen
        // busy.
        val ticket = pairingReceiver.awaitDelivery()
        busy.value = true
        // Success writes nothing here, while an error becomes text in message.
        when (val result = graph.authRepository.loginWithTvTicket(ticket.baseUrl, ticket.ticket)) {
            is Outcome.Ok -> Unit
            is Outcome.Err -> message.value = errorText(result.error)
        }
    } catch (e: CancellationException) {
        // A new QR code or leaving the screen cancels this wait; that is no failure to report.
        throw e
    } catch (e: Exception) {
        // Only report the failure while a QR code is still being shown.
        if (qrPayload.value != null) {
            message.value = e.message ?: "QR 로그인 수신에 실패했습니다."
        }
    } finally {
        // Runs after success, failure and cancellation, so busy is always cleared.
        busy.value = false
    }
}
