/*
 * Builds a list of home sections by fetching the configured server's sections first, then
 * appending sections from each remote library the router lists. If the primary fetch fails, the
 * whole result fails. A remote library that cannot be resolved or fetched is skipped. Cancellation
 * propagates from every fetch.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.HomeSection
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.api.HomeApi
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.HomeSectionsRepository
import java.util.concurrent.CancellationException

class HomeSectionsRepositoryImpl(
    private val configurator: ConnectionConfigurator,
    private val router: LibraryRouter,
) : HomeSectionsRepository {

    override suspend fun sectionsFederated(): Outcome<List<HomeSection>> {
        val primary =
            runCatching { requireApi().sections() }.fold(
                onSuccess = { Outcome.Ok(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )
        // Only a failed primary fetch ends the method early, returning its error.
        when (primary) {
            is Outcome.Err -> return primary
            is Outcome.Ok -> Unit
        }
        val local = primary.value.sections
        // Local sections keep their order and come before every remote section.
        val merged = local.toMutableList()
        // linkedMapOf keeps remote sections in the order their keys were first seen.
        val remoteMerged = linkedMapOf<String, HomeSection>()

        for (lib in router.remoteLibraries()) {
            val ctx =
                when (val r = router.resolve(lib.federatedId)) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> continue
                }
            val res =
                runCatching { ctx.bundle.homeApi.sections() }.fold(
                    onSuccess = { Outcome.Ok(it) },
                    onFailure = {
                        if (it is CancellationException) throw it
                        Outcome.Err(it.toAppError())
                    },
                )
            // A failed remote fetch drops only that library, as an unresolved context does above.
            if (res is Outcome.Err) continue
            // Remote sections are keyed by source server and section id; items repeated
            // across libraries of the same section are dropped by their source key.
            for (section in (res as Outcome.Ok).value.sections) {
                val id = "${lib.sourceServerId}:${section.id}"
                // Items are retagged with the federatedId of the library they came from.
                val items = section.items.map { it.copy(federatedId = lib.federatedId) }
                // Example: if two libraries on server s1 both return section "recent", they merge
                // into one entry "s1:recent". The first library's section supplies the metadata
                // and federatedId, the second's items are appended, and the first item for each
                // sourceKey is kept.
                remoteMerged[id] =
                    remoteMerged[id]?.copy(items = (remoteMerged[id]!!.items + items).distinctBy { it.sourceKey })
                        ?: section.copy(
                            items = items,
                            federatedId = lib.federatedId,
                        )
            }
        }

        merged += remoteMerged.values
        return Outcome.Ok(merged)
    }

    private fun requireApi(): HomeApi =
        configurator.current()?.homeApi ?: error("ApiBundle not configured")
}
