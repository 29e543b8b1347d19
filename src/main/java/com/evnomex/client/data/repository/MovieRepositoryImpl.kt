package com.evnomex.client.data.repository

import com.evnomex.client.core.model.FilterValuesResponse
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.MovieRow
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.MovieRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Movie browsing. Every call first resolves the routing context for `federatedId`
 * through the [LibraryRouter]; a failed resolution is returned as is, and failures of
 * the API call come back as [Outcome.Err] (cancellation is rethrown).
 *
 * The wire layer returns JOINED rows ([MovieRow] — one per file); this repository groups
 * them by movie id into one [Movie] with its list of playback versions.
 */
class MovieRepositoryImpl(
    private val router: LibraryRouter,
) : MovieRepository {

    override suspend fun movies(
        libraryId: Long,
        federatedId: String?,
        provider: String,
        filter: String,
        filters: String,
        sort: String,
        sortDir: String,
        actorPpkey: String,
    ): Outcome<List<Movie>> {
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        // Only the API call is wrapped, so an exception thrown while grouping below is not turned
        // into an Err.
        val rows: Outcome<List<MovieRow>> = try {
            Outcome.Ok(ctx.bundle.libraryApi.movies(libraryId, provider, filter, filters, sort, sortDir, actorPpkey))
        } catch (e: Throwable) {
            // The coroutine CancellationException is this same JVM class, so cancellation is
            // passed on instead of becoming an Err; catching Throwable without this check would
            // swallow it.
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        // Grouping runs on Dispatchers.Default only when the call succeeded; an Err is passed
        // through unchanged.
        return when (rows) {
            is Outcome.Ok -> Outcome.Ok(withContext(Dispatchers.Default) { groupRows(rows.value) })
            is Outcome.Err -> rows
        }
    }

    // Groups the joined per-file rows by movie id in first-seen order (groupBy keeps
    // insertion order); each movie's versions are de-duplicated by part id.
    private fun groupRows(rows: List<MovieRow>): List<Movie> =
        rows.groupBy { it.id }.values.map { group ->
            val first = group.first()
            // Movie fields come from the group's first row. Rows whose toSource gives null add no
            // version, so a movie may end up with none, and for a repeated part id the first row
            // wins. Example: rows (id 7, part 1), (7, part 2), (7, part 2), (9, part 3) give movie
            // 7 with two versions and movie 9 with one.
            Movie(
                id = first.id,
                title = first.title,
                year = first.year,
                thumbUrl = first.thumbUrl,
                artUrl = first.artUrl,
                summary = first.summary,
                contentRating = first.contentRating,
                sources = group.mapNotNull(MovieRow::toSource).distinctBy { it.partId },
                libraryViewId = first.libraryViewId,
                viewItemId = first.viewItemId,
                sortTitle = first.sortTitle,
                addedAt = first.addedAt,
            )
        }

    override suspend fun detail(
        libraryId: Long,
        movieId: Long,
        federatedId: String?,
    ): Outcome<MovieDetail> {
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return try {
            Outcome.Ok(ctx.bundle.libraryApi.movieDetail(libraryId, movieId))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
    }

    override suspend fun personDetail(
        tmdbPersonId: Long,
        federatedId: String?,
    ): Outcome<PersonDetailResponse> {
        val ctx = when (val resolved = router.resolve(federatedId)) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }
        return try {
            Outcome.Ok(ctx.bundle.peopleApi.person(tmdbPersonId))
        } catch (e: Throwable) {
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
        // Values of the given field, for movies of this library.
        return try {
            Outcome.Ok(ctx.bundle.libraryApi.filterValues(libraryId, "movie", field))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
    }
}
