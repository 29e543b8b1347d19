package com.evnomex.client.data.repository

import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.MusicPlaylistAddResponse
import com.evnomex.client.core.model.MusicPlaylistOrderRequest
import com.evnomex.client.core.model.MusicPlaylistOrderResponse
import com.evnomex.client.core.model.MusicPlaylistRefreshResponse
import com.evnomex.client.core.model.PlaylistMusicAddRequest
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException

class PlaylistRepositoryImpl(
    private val router: LibraryRouter,
    private val cache: ResponseCache,
) : PlaylistRepository {

    override suspend fun addMusic(
        playlistId: Long,
        kind: String,
        metadataItemId: Long,
        libraryViewId: Long,
        trackLimit: Int?,
        federatedId: String?,
        sourceTrackIds: List<Long>?,
    ): Outcome<MusicPlaylistAddResponse> {
        // Remote libraries carry their source server id with an "r" prefix.
        val sourceServerId = federatedId
            ?.let { router.library(it)?.takeIf(FederatedLibrary::remote)?.sourceServerId }
            ?.removePrefix("r")
            ?.toLongOrNull()
        // The source ids apply only when federatedId names a remote library whose id parses, e.g.
        // "r42" gives 42. Otherwise both are sent as null, even if sourceTrackIds was given.
        return router.resolve(null)
            .mapCatching { ctx ->
                ctx.bundle.playlistApi.addMusic(
                    playlistId,
                    PlaylistMusicAddRequest(
                        kind,
                        metadataItemId,
                        libraryViewId,
                        trackLimit,
                        sourceServerId,
                        sourceTrackIds?.takeIf { sourceServerId != null },
                    )
                )
            }
            .also { invalidateOnSuccess(it, "user:$playlistId") }
    }

    /**
     * The order is always written through homeCtx(), and "user:<playlistId>" is invalidated only
     * after an Ok result.
     */
    override suspend fun replaceMusicPlaylistOrder(
        playlistId: Long,
        itemIds: List<Long>,
        federatedId: String?,
    ): Outcome<MusicPlaylistOrderResponse> = homeCtx()
        .mapCatching { ctx -> ctx.bundle.playlistApi.replaceMusicPlaylistOrder(playlistId, MusicPlaylistOrderRequest(itemIds)) }
        .also { invalidateOnSuccess(it, "user:$playlistId") }

    /**
     * Like the order change, only an Ok refresh invalidates the cached "user:<playlistId>" entry.
     */
    override suspend fun refreshMusicPlaylist(playlistId: Long, federatedId: String?): Outcome<MusicPlaylistRefreshResponse> = homeCtx()
        .mapCatching { ctx -> ctx.bundle.playlistApi.refreshMusicPlaylist(playlistId) }
        .also { invalidateOnSuccess(it, "user:$playlistId") }

}

/** Applies [transform] to a success value; failures other than cancellation become [Outcome.Err]. */
private inline fun <T, R> Outcome<T>.mapCatching(transform: (T) -> R): Outcome<R> = when (this) {
    is Outcome.Ok -> try {
        // Any other exception thrown by the API call becomes Err, and an incoming Err skips
        // transform unchanged.
        Outcome.Ok(transform(value))
    } catch (error: Throwable) {
        // Rethrow cancellation so the calling coroutine still stops instead of receiving an Err.
        if (error is CancellationException) throw error
        Outcome.Err(error.toAppError())
    }
    is Outcome.Err -> this
}
