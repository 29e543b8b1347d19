package com.evnomex.client.data.repository

import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.RoutingContext
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.core.playlist.MediaCollectionOverviewCache
import com.evnomex.client.domain.repository.PlaylistCacheUpdate
import com.evnomex.client.domain.repository.PlaylistRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.CancellationException

class PlaylistRepositoryImpl(
    private val cacheStore: MediaCollectionCacheStore
) : PlaylistRepository {
    /**
     * No replay is configured, so a collector that subscribes later never receives earlier
     * updates.
     */
    private val _cacheUpdates = MutableSharedFlow<PlaylistCacheUpdate>()

    private suspend fun storeVideo(scope: String, value: PlaylistResponse) {
        // Read-modify-write: only the video fields and storedAtMillis change, and the music and
        // live data already cached for this scope are kept. A missing entry starts from an empty
        // overview.
        val current = cacheStore.readOverview(scope) ?: MediaCollectionOverviewCache()
        val payload =
            current.copy(
                videoPlaylist = value,
                videoUpdatedAt = value.updatedAt,
                storedAtMillis = System.currentTimeMillis()
            )
        cacheStore.writeOverview(scope, payload)
    }


    private suspend fun refreshVideoPlaylist(): Outcome<PlaylistResponse> {
        // Without a cache scope the call fails as an expired token before any network request.
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        val ctx: RoutingContext = when (val home = homeCtx()) {
            is Outcome.Ok -> home.value
            is Outcome.Err -> return home
        }

        // Cancellation must propagate; every other failure becomes an error outcome.
        val fresh: Outcome<PlaylistResponse> = try {
            Outcome.Ok(ctx.bundle.playlistApi.myPlaylist())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        return when (fresh) {
            is Outcome.Ok -> {
                // The cache is written before the update is emitted, so a listener that rereads
                // the cache sees the new playlist.
                storeVideo(scope, fresh.value)
                _cacheUpdates.tryEmit(PlaylistCacheUpdate.Video(fresh.value))
                fresh
            }
            is Outcome.Err -> fresh
        }
    }


    private suspend fun storeMusicList(scope: String, value: List<MusicPlaylistSummary>) {
        val current = cacheStore.readOverview(scope) ?: MediaCollectionOverviewCache()
        val payload =
            current.copy(
                musicLists = value,
                musicHasServerSnapshot = true,
                storedAtMillis = System.currentTimeMillis()
            )
        cacheStore.writeOverview(scope, payload)
    }


    private suspend fun storeLive(scope: String, value: List<PlaylistLiveItem>) {
        val current = cacheStore.readOverview(scope) ?: MediaCollectionOverviewCache()
        val payload =
            current.copy(
                liveItems = value,
                liveHasServerSnapshot = true,
                storedAtMillis = System.currentTimeMillis()
            )
        cacheStore.writeOverview(scope, payload)
    }
}
