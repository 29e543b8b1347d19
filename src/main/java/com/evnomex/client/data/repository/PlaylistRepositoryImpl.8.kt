package com.evnomex.client.data.repository

import com.evnomex.client.core.model.MusicPlaybackStateRequest
import com.evnomex.client.core.model.MusicPlaylistDetail
import com.evnomex.client.core.model.MusicPlaylistListOrderRequest
import com.evnomex.client.core.model.MusicPlaylistOrderResponse
import com.evnomex.client.core.model.MusicPlaylistRef
import com.evnomex.client.core.model.MusicResumeResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Serves music playlists from the media collection cache where it can, and otherwise calls the
 * home playlist API.
 */
class PlaylistRepositoryImpl(
    private val cacheStore: MediaCollectionCacheStore,
    private val appScope: CoroutineScope,
) : PlaylistRepository {


    // ────────────────────────────────────────────────────────────────────────────
    // Music — no federation bucket
    // ────────────────────────────────────────────────────────────────────────────

    override suspend fun getSystemMusicPlaylist(
        presetKey: String,
        federatedId: String,
    ): Outcome<MusicPlaylistDetail> {
        // No cache scope means no usable session, so this reports an expired token without
        // touching the cache or network.
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        // System presets share the cache with other playlists, so the key is prefixed, e.g.
        // "system:" plus the preset key.
        val lk = "system:$presetKey"
        return cacheStore.readMusicDetail(scope, lk)?.let { cached ->
            // Serve the cached detail now and refresh it in the background.
            appScope.launch {
                // Runs in appScope, so the refresh outlives this caller and its outcome is
                // dropped.
                synchronizeCache()
                refreshMusicDetail(lk)
            }
            Outcome.Ok(cached.detail)
        } ?: run {
            // Nothing cached, so the caller waits for a forced sync and gets the refresh outcome.
            synchronizeCache(force = true)
            refreshMusicDetail(lk)
        }
    }

    override suspend fun replaceMusicPlaylistListOrder(
        items: List<MusicPlaylistRef>,
        federatedId: String,
    ): Outcome<MusicPlaylistOrderResponse> {
        val result: Outcome<MusicPlaylistOrderResponse> = when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playlistApi.replaceMusicPlaylistListOrder(
                        MusicPlaylistListOrderRequest(items = items),
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the coroutine rather than turning into an error
                // outcome.
                throw e
            } catch (t: Throwable) {
                Outcome.Err(t.toAppError())
            }
            is Outcome.Err -> ctx
        }
        // Gets every outcome, including errors from homeCtx.
        invalidateOnSuccess(result)
        return result
    }

    override suspend fun musicResume(federatedId: String): Outcome<MusicResumeResponse> =
        when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(ctx.value.bundle.playlistApi.musicResume())
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Outcome.Err(t.toAppError())
            }
            is Outcome.Err -> ctx
        }

    override suspend fun putMusicPlaybackState(
        body: MusicPlaybackStateRequest,
        federatedId: String,
    ): Outcome<Unit> =
        when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                ctx.value.bundle.playlistApi.putMusicPlaybackState(body)
                Outcome.Ok(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Outcome.Err(t.toAppError())
            }
            is Outcome.Err -> ctx
        }

}
