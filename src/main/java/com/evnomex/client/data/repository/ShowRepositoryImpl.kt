/*
 * Fetches a library's TV show data (show lists, filter values, seasons, episodes and show detail)
 * and wraps every result in an Outcome. Each method first asks the router to resolve a routing
 * context from the optional federatedId and returns any Err from that step unchanged, then calls
 * the libraryApi held in the resolved context's bundle. Any exception from that call except
 * cancellation is turned into Outcome.Err through toAppError, so callers see failures as values.
 * The class keeps no state besides the router, and each call resolves its context again.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FilterValuesResponse
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.ShowRepository
import java.util.concurrent.CancellationException

/**
 * The only dependency is the router, and the API client is never stored, so each request uses
 * whatever bundle the router resolves at call time.
 */
class ShowRepositoryImpl(
    private val router: LibraryRouter,
) : ShowRepository {

    /**
     * Every filter and sort argument is passed straight through to the API with no checks, and
     * sortDir is handed over alongside sort.
     */
    override suspend fun shows(
        libraryId: Long,
        sort: String,
        federatedId: String?,
        provider: String,
        actorPpkey: String,
        filter: String,
        filters: String,
        sortDir: String,
    ): Outcome<List<ShowSummary>> {
        // Resolve the routing context first; a failed resolution is returned as is.
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        // Cancellation propagates; any other failure becomes an Err.
        return try {
            Outcome.Ok(
                ctx.bundle.libraryApi.shows(
                    libraryId = libraryId,
                    sort = sort,
                    sortDir = sortDir,
                    filter = filter,
                    provider = provider,
                    actorPpkey = actorPpkey,
                    filters = filters,
                )
            )
        } catch (e: Throwable) {
            // Because Throwable is caught, this rethrow is what lets coroutine cancellation keep
            // stopping the caller instead of turning into an ordinary Err.
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
    }

    override suspend fun filterValues(
        libraryId: Long,
        federatedId: String?,
        field: String,
    ): Outcome<FilterValuesResponse> {
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return try {
            // The content type is fixed to "tv", so this method only asks for filter values of
            // show content, whatever the library holds.
            Outcome.Ok(
                ctx.bundle.libraryApi.filterValues(
                    libraryId = libraryId,
                    contentType = "tv",
                    field = field,
                )
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
    }

    override suspend fun seasons(
        libraryId: Long,
        show: ShowSummary,
        federatedId: String?,
    ): Outcome<List<Season>> {
        // Leaves out the show's own id, so only its other ids become extras; for id 5 and showIds
        // [5, 9, 12] the extras are [9, 12].
        val extraIds = show.showIds.filter { it != show.id }
        return seasons(libraryId, show.id, extraIds, federatedId)
    }

    override suspend fun seasons(
        libraryId: Long,
        showId: Long,
        extraShowIds: List<Long>,
        federatedId: String?,
    ): Outcome<List<Season>> {
        // Filters showId out again because callers of this overload may pass a list that contains
        // it, then joins the rest with commas; showId 5 with [5, 9, 12] gives "9,12". Repeats of
        // the other ids are kept.
        val extra = extraShowIds.filter { it != showId }.joinToString(",")
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return try {
            Outcome.Ok(
                ctx.bundle.libraryApi.seasons(
                    libraryId = libraryId,
                    showId = showId,
                    extraShowIds = extra,
                )
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
    }

    override suspend fun episodes(
        libraryId: Long,
        showId: Long,
        seasonId: Long,
        federatedId: String?,
    ): Outcome<List<Episode>> {
        // Episodes are requested by both showId and seasonId, so the season id is expected to
        // belong to that show.
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return try {
            Outcome.Ok(
                ctx.bundle.libraryApi.episodes(
                    libraryId = libraryId,
                    showId = showId,
                    seasonId = seasonId,
                )
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
    }

    override suspend fun detail(
        libraryId: Long,
        showId: Long,
        federatedId: String?,
    ): Outcome<MovieDetail> {
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return try {
            // Show detail comes back as the MovieDetail model, with the same error handling as the
            // other calls.
            Outcome.Ok(ctx.bundle.libraryApi.showDetail(libraryId, showId))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
    }
}
