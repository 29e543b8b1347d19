/*
 * Finds a reachable server address and manages the list of saved servers. checkHealth walks the
 * normalized address candidates in order, asks each one's health endpoint, and returns the first
 * base whose status is "ok". The saved-server calls pass through to the store. removeServer also
 * keeps the active-server id from pointing at a deleted entry.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.auth.SavedServerStore
import com.evnomex.client.core.auth.ServerAddressNormalizer
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.ServerRepository
import java.util.concurrent.CancellationException

class ServerRepositoryImpl(
    private val configurator: ConnectionConfigurator,
    private val savedServers: SavedServerStore,
) : ServerRepository {

    override suspend fun checkHealth(rawAddress: String): Outcome<String> {
        val candidates = ServerAddressNormalizer.candidates(rawAddress)
        // An input that yields no candidates fails at once with an Unknown error, before any
        // network call.
        if (candidates.isEmpty()) return Outcome.Err(AppError.Unknown("빈 주소"))
        // This stays ServerOffline only if every candidate answered without a status of "ok".
        // Otherwise it holds the error from the last candidate that threw.
        var lastErr: AppError = AppError.ServerOffline
        for (base in candidates) {
            val result = runCatching {
                val bundle = configurator.healthBundle(base)
                bundle.authApi.health()
            }.fold(
                onSuccess = { Outcome.Ok(it) },
                onFailure = {
                    // Cancellation must propagate instead of becoming an error outcome
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )
            when (result) {
                is Outcome.Ok -> if (result.value.status.equals("ok", true)) {
                    return Outcome.Ok(base.trimEnd('/'))
                }
                is Outcome.Err -> lastErr = result.error
            }
        }
        return Outcome.Err(lastErr)
    }

    override fun savedServers(): List<ServerConnection> = savedServers.list()

    override fun activeServerId(): Long? = savedServers.activeServerId()

    override fun removeServer(serverId: Long) {
        savedServers.remove(serverId)
        // The active id is read after the removal. If the removed server was the active one, the
        // active selection is cleared.
        if (savedServers.activeServerId() == serverId) {
            savedServers.setActiveServer(null)
        }
    }
}
