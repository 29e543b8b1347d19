/*
 * Fetches subtitle tracks for a media part. The federatedId is first resolved through the router
 * to an API bundle, and that bundle's subtitle API is then queried. A failed resolution is
 * returned before any request. A failed request is mapped with toAppError, except cancellation,
 * which is rethrown.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.SubtitleTrack
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.SubtitleRepository
import java.util.concurrent.CancellationException

class SubtitleRepositoryImpl(
    private val router: LibraryRouter,
) : SubtitleRepository {

    override suspend fun tracks(
        partId: Long,
        federatedId: String?,
        playbackContextToken: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
    ): Outcome<List<SubtitleTrack>> {
        // A routing error is passed on as it is, without re-mapping, and no subtitle request is
        // made.
        val routing = when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> ctx.value
            is Outcome.Err -> return Outcome.Err(ctx.error)
        }
        return runCatching {
            // The context token and view ids go through unchanged, so nulls reach the API as
            // nulls.
            routing.bundle.subtitleApi.tracks(partId, playbackContextToken, libraryViewId, viewItemId)
        }.fold(
            onSuccess = { Outcome.Ok(it) },
            onFailure = {
                // Cancellation must propagate instead of becoming an error outcome
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
    }
}
