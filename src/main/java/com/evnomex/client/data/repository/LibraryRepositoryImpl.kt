/*
 * Fetches library lists through the API bundle the configurator currently holds, and wraps each
 * result in Outcome so callers get Ok or Err instead of an exception. The federated fetch also
 * pushes its flattened list into the shared router, so the router's view follows the last
 * successful fetch.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Library
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.api.LibraryApi
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.LibraryRepository
import java.util.concurrent.CancellationException

class LibraryRepositoryImpl(
    private val configurator: ConnectionConfigurator,
    private val router: LibraryRouter,
) : LibraryRepository {

    /**
     * CancellationException is rethrown rather than wrapped, so coroutine cancellation still
     * propagates instead of reaching the caller as an ordinary Err.
     */
    override suspend fun libraries(): Outcome<List<Library>> = runCatching {
        requireApi().libraries()
    }.fold(
        onSuccess = { Outcome.Ok(it) },
        onFailure = {
            if (it is CancellationException) throw it
            Outcome.Err(it.toAppError())
        },
    )

    /**
     * The router is updated only on success; after a failure it keeps whatever list it last
     * received.
     */
    override suspend fun federatedLibraries(): Outcome<List<FederatedLibrary>> = runCatching {
        requireApi().federatedLibraries()
    }.fold(
        onSuccess = { response ->
            val libs = response.flatten()
            router.update(libs)
            Outcome.Ok(libs)
        },
        onFailure = {
            if (it is CancellationException) throw it
            Outcome.Err(it.toAppError())
        },
    )

    /**
     * When no bundle is configured this throws IllegalStateException, but each caller invokes it
     * inside runCatching, so that case comes back as an Err.
     */
    private fun requireApi(): LibraryApi =
        configurator.current()?.libraryApi ?: error("ApiBundle not configured")
}
