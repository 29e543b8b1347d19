package com.evnomex.client.data.repository

import com.evnomex.client.core.model.PlaylistLiveAddRequest
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException

// The live playlist and live channel operations, which read the cache, sync it and
// call the playlist API. The other members of the class are declared in its other parts.
class PlaylistRepositoryImpl(

    private val router: LibraryRouter,

    private val cacheStore: MediaCollectionCacheStore,

) : PlaylistRepository {

    override suspend fun listLivePlaylist(): Outcome<List<PlaylistLiveItem>> {
        // Without a cache scope, the result is TokenExpired and no sync or API call is made.
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)

        // A cached list is used only once its live part has been synced. It is returned at once
        // while a sync is scheduled.
        cacheStore.readOverview(scope)?.takeIf { it.liveSynced }?.let { overview ->
            scheduleSync()
            return Outcome.Ok(overview.live)
        }

        // A forced sync runs first. The API is called directly only if the cache is still not
        // marked as synced afterwards.
        synchronizeCache(force = true)
        cacheStore.readOverview(scope)?.takeIf { it.liveSynced }?.let { overview ->
            return Outcome.Ok(overview.live)
        }

        val target = when (val routed = router.resolve(null)) {
            is Outcome.Ok -> routed.value
            is Outcome.Err -> return routed
        }
        val outcome: Outcome<List<PlaylistLiveItem>> = try {
            Outcome.Ok(target.bundle.playlistApi.listLivePlaylist())
        } catch (e: Throwable) {
            // Cancellation is rethrown so a cancelled coroutine stops here instead of being
            // returned as an error result.
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        // Only a successful fetch is written back to the cache. An error leaves the cache
        // untouched.
        if (outcome is Outcome.Ok) storeLive(scope, outcome.value)
        return outcome
    }

    override suspend fun addLiveChannel(channelId: Long): Outcome<Unit> {
        val outcome: Outcome<Unit> = when (val routed = router.resolve(null)) {
            is Outcome.Err -> routed
            is Outcome.Ok -> {
                val response = try {
                    Outcome.Ok(routed.value.bundle.playlistApi.addLiveChannel(PlaylistLiveAddRequest(channelId)))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Outcome.Err(e.toAppError())
                }
                // The response is discarded. Callers only learn success or the error.
                when (response) {
                    is Outcome.Ok -> Outcome.Ok(Unit)
                    is Outcome.Err -> response
                }
            }
        }
        invalidateOnSuccess(outcome)
        return outcome
    }

    override suspend fun deleteLiveChannel(channelId: Long): Outcome<Unit> {
        val outcome: Outcome<Unit> = when (val routed = router.resolve(null)) {
            is Outcome.Err -> routed
            is Outcome.Ok -> {
                val response = try {
                    Outcome.Ok(routed.value.bundle.playlistApi.deleteLiveChannel(channelId))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Outcome.Err(e.toAppError())
                }
                when (response) {
                    is Outcome.Ok -> Outcome.Ok(Unit)
                    is Outcome.Err -> response
                }
            }
        }
        invalidateOnSuccess(outcome)
        return outcome
    }

}
