/*
 * Lists and revokes device sessions through the session API of whichever bundle the configurator
 * currently holds. Every failure becomes an Outcome.Err through toAppError, including having no
 * configured bundle. Cancellation is rethrown instead.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.DeviceSession
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.api.SessionApi
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.SessionRepository
import java.util.concurrent.CancellationException

class SessionRepositoryImpl(
    private val configurator: ConnectionConfigurator,
) : SessionRepository {

    override suspend fun sessions(): Outcome<List<DeviceSession>> = runCatching {
        // requireApi is called inside runCatching, so a missing bundle becomes an Err rather than
        // escaping to the caller.
        requireApi().sessions()
    }.fold(
        onSuccess = { Outcome.Ok(it.sessions) },
        onFailure = {
            // Cancellation must propagate instead of becoming an error outcome
            if (it is CancellationException) throw it
            Outcome.Err(it.toAppError())
        },
    )

    override suspend fun revoke(sessionId: Long): Outcome<Unit> = runCatching {
        requireApi().deleteSession(sessionId)
        // Returning Unit explicitly keeps the success value as Unit, whatever deleteSession
        // returns.
        Unit
    }.fold(
        onSuccess = { Outcome.Ok(it) },
        onFailure = {
            if (it is CancellationException) throw it
            Outcome.Err(it.toAppError())
        },
    )

    /**
     * error() throws an IllegalStateException. The runCatching in each caller catches it and maps
     * it to an error outcome.
     */
    private fun requireApi(): SessionApi =
        configurator.current()?.sessionApi ?: error("ApiBundle not configured")
}
