/*
 * Runs search calls against the API bundle chosen by the router and turns any failure into an
 * Outcome.Err. Each method first resolves a routing context. If that fails, the router's Err is
 * returned unchanged and no network call is made. Only search passes a caller-supplied
 * federatedId; the other two always resolve with null. Cancellation is rethrown rather than
 * wrapped, so coroutine cancellation still propagates.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.AdditionalSearchAddRequest
import com.evnomex.client.core.model.AdditionalSearchItem
import com.evnomex.client.core.model.AdditionalSearchResponse
import com.evnomex.client.core.model.SearchHit
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.SearchRepository
import java.util.concurrent.CancellationException

class SearchRepositoryImpl(
    private val router: LibraryRouter,
) : SearchRepository {

    override suspend fun search(
        query: String,
        limit: Int?,
        libraryViewId: Long?,
        types: String?,
        federatedId: String?,
    ): Outcome<List<SearchHit>> {
        // An Err from resolve ends the call early with that same error value.
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        // limit, libraryViewId and types are passed through as given, including null.
        return runCatching {
            ctx.bundle.searchApi.search(query, limit, libraryViewId, types)
        }.fold(
            onSuccess = { Outcome.Ok(it) },
            onFailure = {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
    }

    override suspend fun additionalSearch(query: String): Outcome<AdditionalSearchResponse> {
        // Passing null means additional search never targets a federated library by id.
        val ctx = when (val resolved = router.resolve(null)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return runCatching {
            ctx.bundle.searchApi.additionalSearch(query)
        }.fold(
            onSuccess = { Outcome.Ok(it) },
            onFailure = {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
    }

    override suspend fun addAdditionalSearchItem(
        sectionKey: String,
        item: AdditionalSearchItem,
    ): Outcome<Unit> {
        val ctx = when (val resolved = router.resolve(null)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return runCatching {
            // The item's id is passed separately from the AdditionalSearchAddRequest, which copies
            // the item's other five fields.
            ctx.bundle.searchApi.addAdditionalSearchItem(
                sectionKey,
                item.id,
                AdditionalSearchAddRequest(
                    title = item.title,
                    year = item.year,
                    summary = item.summary,
                    imageUrl = item.imageUrl,
                    score = item.score,
                ),
            )
            // This discards whatever the API call returns, so success always yields
            // Outcome.Ok(Unit).
            Unit
        }.fold(
            onSuccess = { Outcome.Ok(it) },
            onFailure = {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
    }
}
