package com.evnomex.client.data.repository

import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException

class PlaylistRepositoryImpl(
    private val cacheStore: MediaCollectionCacheStore,
) : PlaylistRepository {
    private var lastSyncAtMs = 0L

    override suspend fun get(federatedId: String): Outcome<PlaylistResponse> {
        // Without a cache scope, fail as TokenExpired before any network call.
        val cacheScope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        cacheStore.readOverview(cacheScope)?.video?.let {
            scheduleSync()
            return Outcome.Ok(it)
        }
        // On a cache miss, force a sync and reread the cache before calling the network.
        synchronizeCache(force = true)
        cacheStore.readOverview(cacheScope)?.video?.let { return Outcome.Ok(it) }
        val ctx = when (val home = homeCtx()) {
            is Outcome.Ok -> home.value
            is Outcome.Err -> return home
        }
        val outcome: Outcome<PlaylistResponse> = try {
            Outcome.Ok(ctx.bundle.playlistApi.myPlaylist())
        } catch (e: Throwable) {
            // Rethrow cancellation so the coroutine stops instead of reporting it as an Err.
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        // Only successful responses are cached.
        if (outcome is Outcome.Ok) {
            storeVideo(cacheScope, outcome.value)
        }
        return outcome
    }

    override suspend fun deleteItem(itemId: Long, federatedId: String): Outcome<Unit> {
        val result: Outcome<Unit> = when (val home = homeCtx()) {
            is Outcome.Ok -> try {
                home.value.bundle.playlistApi.deleteItem(itemId)
                Outcome.Ok(Unit)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> home
        }
        // A failed delete returns here, before the sync timestamp is reset, so no forced sync
        // follows.
        if (result !is Outcome.Ok) {
            return result
        }
        // Force the next sync to run, then reload the cached playlist
        lastSyncAtMs = 0L
        refreshVideoPlaylist()
        return result
    }
}
