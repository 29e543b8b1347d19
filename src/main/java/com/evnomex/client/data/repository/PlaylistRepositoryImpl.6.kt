package com.evnomex.client.data.repository

import com.evnomex.client.core.model.CreateMusicPlaylistRequest
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.PlaylistVideoAddRequest
import com.evnomex.client.core.model.PlaylistVideoAddResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.core.playlist.MediaCollectionOverviewCache
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException

internal class PlaylistRepositoryImpl(
    private val router: LibraryRouter,
    private val cacheStore: MediaCollectionCacheStore,
) : PlaylistRepository {

    private var lastSyncAtMs: Long = 0L

    /**
     * A source id such as "r42" is sent as 42; an unknown or local library, or a non-numeric id,
     * sends null.
     */
    override suspend fun addVideoItem(
        entryType: String,
        metadataItemId: Long,
        libraryViewId: Long,
        viewItemId: Long?,
        federatedId: String?,
    ): Outcome<PlaylistVideoAddResponse> {
        // Only remote libraries forward their numeric source server id ("r" prefix stripped).
        val remoteId = federatedId
            ?.let { router.library(it) }
            ?.takeIf { it.remote }
            ?.sourceServerId
            ?.removePrefix("r")
            ?.toLongOrNull()
        val result: Outcome<PlaylistVideoAddResponse> = when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playlistApi.addVideoItem(
                        PlaylistVideoAddRequest(
                            entryType = entryType,
                            metadataItemId = metadataItemId,
                            libraryViewId = libraryViewId,
                            viewItemId = viewItemId,
                            sourceServerId = remoteId,
                        ),
                    ),
                )
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of the cancel being
                // reported as an error result.
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }
        if (result is Outcome.Ok) {
            // Only a successful add clears the sync timestamp and refreshes; a failed add leaves
            // cached state untouched.
            lastSyncAtMs = 0L
            refreshVideoPlaylist()
        }
        return result
    }

    override suspend fun listMusicPlaylists(
        federatedId: String?,
    ): Outcome<List<MusicPlaylistSummary>> {
        // Without a cache scope the call fails as an expired token, before any network access.
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        // A synced cache is served at once, with a sync scheduled to refresh it.
        cacheStore.readOverview(scope)?.takeIf(MediaCollectionOverviewCache::musicSynced)?.let { cache ->
            scheduleSync()
            return Outcome.Ok(cache.music)
        }
        // On a miss a forced sync runs first, and the API is called directly only if the cache is
        // still not synced.
        synchronizeCache(force = true)
        cacheStore.readOverview(scope)?.takeIf(MediaCollectionOverviewCache::musicSynced)?.let { cache ->
            return Outcome.Ok(cache.music)
        }
        val result: Outcome<List<MusicPlaylistSummary>> = when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(ctx.value.bundle.playlistApi.listMusicPlaylists())
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> return ctx
        }
        return when (result) {
            is Outcome.Ok -> {
                // The fetched list is stored under the same scope, so the next call can be served
                // from cache.
                storeMusicList(scope, result.value)
                result
            }
            is Outcome.Err -> result
        }
    }

    override suspend fun createMusicPlaylist(
        name: String,
        federatedId: String?,
    ): Outcome<MusicPlaylistSummary> {
        val outcome: Outcome<MusicPlaylistSummary> = when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playlistApi.createMusicPlaylist(
                        CreateMusicPlaylistRequest(name = name),
                    ),
                )
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }
        // The outcome is returned unchanged, whether or not it succeeded.
        invalidateOnSuccess(outcome)
        return outcome
    }
}
