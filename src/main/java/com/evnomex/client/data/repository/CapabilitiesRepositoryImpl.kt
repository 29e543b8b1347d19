/*
 * Fetches server capabilities and language display names through the currently configured server
 * API. Thrown errors become Outcome.Err, and coroutine cancellation propagates.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.ServerCapabilities
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.api.ServerApi
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.CapabilitiesRepository
import java.util.concurrent.CancellationException

class CapabilitiesRepositoryImpl(
    private val configurator: ConnectionConfigurator,
) : CapabilitiesRepository {

    /**
     * Cancellation is rethrown so the calling coroutine still stops; any other failure, including
     * a missing configuration, becomes an Err through toAppError.
     */
    override suspend fun capabilities(): Outcome<ServerCapabilities> =
        runCatching { requireApi().capabilities() }
            .fold(
                onSuccess = { Outcome.Ok(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )

    /**
     * Returns only the languages map from the response and handles errors the same way as
     * capabilities.
     */
    override suspend fun languageDisplayNames(): Outcome<Map<String, String>> =
        runCatching { requireApi().languageDisplay().languages }
            .fold(
                onSuccess = { Outcome.Ok(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )

    /**
     * Reads the configuration on every call; error() throws an IllegalStateException, which
     * runCatching in the callers turns into an Err.
     */
    private fun requireApi(): ServerApi =
        configurator.current()?.serverApi ?: error("ApiBundle not configured")
}
