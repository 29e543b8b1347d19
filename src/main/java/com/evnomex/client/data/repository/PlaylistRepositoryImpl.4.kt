package com.evnomex.client.data.repository

import com.evnomex.client.core.model.MusicPlaylistDetail
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.core.playlist.MusicCollectionDetailCache
import com.evnomex.client.domain.repository.PlaylistCacheUpdate
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlaylistRepositoryImpl(
  private val cacheStore: MediaCollectionCacheStore,
) : PlaylistRepository {
  private val detailSyncMutex = Mutex()

  private val _cacheUpdates = MutableSharedFlow<PlaylistCacheUpdate>(extraBufferCapacity = 32)

  // Serves the cached detail while its revision matches the overview entry;
  // otherwise fetches it, stores it and announces the update.
  private suspend fun refreshMusicDetail(key: String): Outcome<MusicPlaylistDetail> = detailSyncMutex.withLock {
    val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
    val ctx = when (val r = homeCtx()) {
      is Outcome.Ok -> r.value; is Outcome.Err -> return r
    }
    val listEntry = cacheStore.readOverview(scope)?.musicEntries?.get(key)
    val cached = cacheStore.readMusicDetail(scope, key)
    // With no overview entry the cache is never served and every call fetches again.
    if (cached != null && listEntry != null && cached.revision == listEntry.revision) {
      return Outcome.Ok(cached.detail)
    }
    val result: Outcome<MusicPlaylistDetail> = when {
      key.startsWith("system:") -> try {
        Outcome.Ok(ctx.bundle.playlistApi.getSystemMusicPlaylist(key.removePrefix("system:")))
      } catch (e: Throwable) {
        // Rethrow cancellation so the coroutine stops instead of the cancel becoming an error
        // Outcome.
        if (e is CancellationException) throw e
        Outcome.Err(e.toAppError())
      }
      else -> {
        // Keys without "system:" must parse as a numeric id.
        val id = key.removePrefix("user:").toLongOrNull()
          ?: return Outcome.Err(AppError.NotFoundOrMissing)
        try {
          Outcome.Ok(ctx.bundle.playlistApi.getMusicPlaylist(id))
        } catch (e: Throwable) {
          if (e is CancellationException) throw e
          Outcome.Err(e.toAppError())
        }
      }
    }
    if (result is Outcome.Ok) {
      val d = result.value
      // The overview revision comes first so the next call matches and serves this cache;
      // otherwise fall back, e.g. updatedAt null and contentVersion 7 gives "7".
      val revEntry = listEntry?.revision
        ?: d.updatedAt
        ?: d.contentVersion?.toString()
        ?: "untracked"
      cacheStore.writeMusicDetail(scope, MusicCollectionDetailCache(key, revEntry, d))
      // tryEmit never suspends under the lock; with no buffer room the update is dropped.
      _cacheUpdates.tryEmit(PlaylistCacheUpdate.MusicDetail(key, d))
    }
    return result
  }

}
