package com.evnomex.client.data.repository

import com.evnomex.client.core.model.JsonMusicPlaylistImportRequest
import com.evnomex.client.core.model.MusicPlaylistDetail
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.MusicPlaylistUrlImportRequest
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.domain.repository.PlaylistRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.CancellationException

class PlaylistRepositoryImpl(
    private val sessionRepository: SessionRepository,
    private val backendRouter: BackendRouter,
    tokenRepository: TokenRepository,
    val localAccountRepository: LocalAccountRepository,
    private val cacheStore: MediaCollectionCacheStore,
    private val appScope: CoroutineScope
) : PlaylistRepository {
    override suspend fun removePlannedMovie(itemId: Long): Outcome<Unit> {
        val result = when (val ctx = homeCtx()) {
            is Outcome.Ok -> {
                val response = try {
                    Outcome.Ok(ctx.value.bundle.playlistApi.removePlannedMovie(itemId))
                } catch (e: Throwable) {
                    // Cancellation is rethrown so a cancelled caller stops instead of receiving it
                    // as an Err outcome.
                    if (e is CancellationException) throw e
                    Outcome.Err(e.toAppError())
                }
                // The API's return value is discarded; any completed call maps to Unit.
                when (response) {
                    is Outcome.Ok -> Outcome.Ok(Unit)
                    is Outcome.Err -> response
                }
            }
            is Outcome.Err -> ctx
        }
        // Both Ok and Err results pass through invalidateOnSuccess, including an Err from homeCtx
        // when no API call was made.
        return result.also { invalidateOnSuccess(it) }
    }

    override suspend fun importMusicPlaylistFromUrl(url: String): Outcome<MusicPlaylistSummary> {
        val result = when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playlistApi.importMusicPlaylistFromUrl(MusicPlaylistUrlImportRequest(url))
                )
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }
        return result.also { invalidateOnSuccess(it) }
    }

    override suspend fun importMusicPlaylistJson(playlist: JsonElement): Outcome<MusicPlaylistSummary> {
        val result = when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playlistApi.importMusicPlaylistJson(JsonMusicPlaylistImportRequest(playlist))
                )
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }
        return result.also { invalidateOnSuccess(it) }
    }

    override suspend fun getMusicPlaylist(playlistId: Long, federatedId: String?): Outcome<MusicPlaylistDetail> {
        // Without a cache scope no network call is made, and the caller gets TokenExpired.
        val scope = cacheScope()
            ?: return Outcome.Err(AppError.TokenExpired)
        // For playlistId 42 the key is "user:42"; federatedId does not enter it.
        val key = "user:$playlistId"
        // A cached copy is returned at once and refreshed in the background.
        cacheStore.readMusicDetail(scope, key)?.let { cached ->
            appScope.launch {
                synchronizeCache()
                refreshMusicDetail(key)
            }
            return Outcome.Ok(cached.detail)
        }
        // On a cache miss the caller waits for the synchronization and then the refresh.
        synchronizeCache(true)
        return refreshMusicDetail(key)
    }

}
