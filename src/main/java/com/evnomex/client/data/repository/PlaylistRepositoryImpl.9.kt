package com.evnomex.client.data.repository

import com.evnomex.client.core.model.MusicPreviewRequest
import com.evnomex.client.core.model.PlaylistRenameRequest
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException

// Calls the playlist API through the routed library and invalidates cached playlist data after a change.
class PlaylistRepositoryImpl(
    private val router: LibraryRouter,
) : PlaylistRepository {

    /**
     * A routing failure is returned as-is before any API call is made.
     */
    override suspend fun warmMusicPreview(body: MusicPreviewRequest, federatedId: String): Outcome<Boolean> {
        val ctx = router.resolve(federatedId)
        when (ctx) {
            is Outcome.Ok -> Unit
            is Outcome.Err -> return ctx
        }
        val result = try {
            Outcome.Ok(ctx.value.bundle.playlistApi.warmMusicPreview(body))
        } catch (e: Throwable) {
            // Cancellation must propagate; any other failure becomes an error outcome.
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        // A preview counts only when it is allowed and not stale, so an allowed but stale preview
        // still yields false.
        return when (result) {
            is Outcome.Ok -> Outcome.Ok(result.value.previewAllowed && !result.value.stale)
            is Outcome.Err -> result
        }
    }

    override suspend fun renameMusicPlaylist(playlistId: Long, name: String, federatedId: String): Outcome<Unit> {
        val ctx = homeCtx()
        // A context error becomes the outcome itself, so the API is skipped but
        // invalidateOnSuccess still receives the Err.
        val outcome: Outcome<Unit> = when (ctx) {
            is Outcome.Ok -> {
                val r = try {
                    // The API's return value is discarded; only whether the call threw matters.
                    Outcome.Ok(ctx.value.bundle.playlistApi.renameMusicPlaylist(playlistId, PlaylistRenameRequest(name)))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Outcome.Err(e.toAppError())
                }
                when (r) {
                    is Outcome.Ok -> Outcome.Ok(Unit)
                    is Outcome.Err -> r
                }
            }
            is Outcome.Err -> ctx
        }
        // The outcome goes in unchanged, errors included, with a key for this playlist; playlistId
        // 42 gives "user:42".
        invalidateOnSuccess(outcome, "user:$playlistId")
        return outcome
    }

    override suspend fun deleteMusicPlaylist(playlistId: Long, federatedId: String): Outcome<Unit> {
        val ctx = homeCtx()
        val outcome: Outcome<Unit> = when (ctx) {
            is Outcome.Ok -> {
                val r = try {
                    Outcome.Ok(ctx.value.bundle.playlistApi.deleteMusicPlaylist(playlistId))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Outcome.Err(e.toAppError())
                }
                when (r) {
                    is Outcome.Ok -> Outcome.Ok(Unit)
                    is Outcome.Err -> r
                }
            }
            is Outcome.Err -> ctx
        }
        // Unlike rename and item removal, no playlist key is passed here.
        invalidateOnSuccess(outcome)
        return outcome
    }

    override suspend fun deleteMusicPlaylistItem(playlistId: Long, itemId: Long, federatedId: String): Outcome<Unit> {
        val ctx = homeCtx()
        val outcome: Outcome<Unit> = when (ctx) {
            is Outcome.Ok -> {
                val r = try {
                    Outcome.Ok(ctx.value.bundle.playlistApi.deleteMusicPlaylistItem(playlistId, itemId))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Outcome.Err(e.toAppError())
                }
                when (r) {
                    is Outcome.Ok -> Outcome.Ok(Unit)
                    is Outcome.Err -> r
                }
            }
            is Outcome.Err -> ctx
        }
        // Item removal uses the same key as a rename of the parent playlist.
        invalidateOnSuccess(outcome, "user:$playlistId")
        return outcome
    }
}
