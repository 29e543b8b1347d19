package com.evnomex.client.data.repository

import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.core.playlist.MediaCollectionOverviewCache
import com.evnomex.client.domain.repository.PlaylistCacheUpdate
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlaylistRepositoryImpl(
    private val cacheStore: MediaCollectionCacheStore,
) : PlaylistRepository {

    /**
     * No replay and no extra buffer, so tryEmit never suspends and its result is ignored. Updates
     * are best-effort and a collector that is not ready may miss one.
     */
    private val _cacheUpdates = MutableSharedFlow<PlaylistCacheUpdate>()

    private var lastSyncAtMs: Long = 0L
    private var lastSyncScope: String? = null
    /**
     * All sync work, and every access to lastSyncAtMs and lastSyncScope, happens under this lock,
     * so concurrent calls run one after another.
     */
    private val syncMutex = Mutex()

    // ─── Synchronisation du cache ───────────────────────────────────────────

    /**
     * Reads the overview cache, refreshes the video, music and live playlists
     * from the API when their revision changed, writes the cache back and
     * records the time of the last sync. A non-forced call within 15 s of the
     * last sync of the same scope does nothing.
     */
    override suspend fun synchronizeCache(force: Boolean): Outcome<Unit> = syncMutex.withLock {
        val scope = cacheScope() ?: return Outcome.Err(
            AppError.TokenExpired,
        )
        val now = System.currentTimeMillis()
        // The 15 s skip applies only to a non-forced call in the same scope. A scope change always
        // syncs. For example, last sync at 100_000 ms skips a call at 114_999 ms but runs one at
        // 115_000 ms.
        if (!force && lastSyncScope == scope && now - lastSyncAtMs < 15_000L) {
            return Outcome.Ok(Unit)
        }

        val ctx = when (val resolved = homeCtx()) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }

        val previous = cacheStore.readOverview(scope)
        when (
            val manifestOutcome = try {
                Outcome.Ok(ctx.bundle.playlistApi.syncManifest())
            } catch (e: Throwable) {
                // Catching Throwable would also swallow coroutine cancellation, so it is rethrown.
                // Every call below repeats this guard.
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
        ) {
            is Outcome.Ok -> {
                val m = manifestOutcome.value
                var merged = previous ?: MediaCollectionOverviewCache()

                val videoRev = m.video?.revision
                if (merged.video == null || merged.videoRevision != videoRev) {
                    when (
                        val r = try {
                            Outcome.Ok(ctx.bundle.playlistApi.myPlaylist())
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            Outcome.Err(e.toAppError())
                        }
                    ) {
                        is Outcome.Ok -> {
                            merged = merged.copy(video = r.value, videoRevision = videoRev)
                            _cacheUpdates.tryEmit(PlaylistCacheUpdate.Video(r.value))
                        }
                        is Outcome.Err -> if (merged.video == null) return r
                    }
                }

                val syncMap = m.music.associate { it.key to it }
                // Comparing whole entry maps means any added, removed or changed entry refetches
                // the full music list. With no previous cache, the list is always fetched.
                val musicListChanged = previous == null ||
                    merged.musicEntries != syncMap ||
                    merged.musicOrderRevision != m.musicOrderRevision
                if (musicListChanged) {
                    when (
                        val r = try {
                            Outcome.Ok(ctx.bundle.playlistApi.listMusicPlaylists())
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            Outcome.Err(e.toAppError())
                        }
                    ) {
                        is Outcome.Ok -> {
                            merged = merged.copy(
                                music = r.value,
                                musicSynced = true,
                                musicEntries = syncMap,
                                musicOrderRevision = m.musicOrderRevision,
                            )
                            _cacheUpdates.tryEmit(PlaylistCacheUpdate.MusicList(r.value))
                        }
                        is Outcome.Err -> if (previous == null) return r
                    }
                    // Supprime le détail des playlists musicales qui ne sont plus dans le manifest
                    previous?.musicEntries?.keys?.minus(syncMap.keys)?.forEach { id ->
                        cacheStore.removeMusicDetail(scope, id)
                    }
                }

                val liveRev = m.live?.revision
                // With no previous cache, live is fetched even when both revisions are null.
                if (previous == null || merged.liveRevision != liveRev) {
                    when (
                        val r = try {
                            Outcome.Ok(ctx.bundle.playlistApi.listLivePlaylist())
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            Outcome.Err(e.toAppError())
                        }
                    ) {
                        is Outcome.Ok -> {
                            merged = merged.copy(live = r.value, liveSynced = true, liveRevision = liveRev)
                            _cacheUpdates.tryEmit(PlaylistCacheUpdate.Live(r.value))
                        }
                        is Outcome.Err -> if (previous == null) return r
                    }
                }
                // The throttle fields are set only after the overview is written, so a sync that
                // returned an error is retried on the next call.
                cacheStore.writeOverview(scope, merged.copy(updatedAt = now))
                lastSyncScope = scope
                lastSyncAtMs = now
                return Outcome.Ok(Unit)
            }
            is Outcome.Err -> {
                // Repli sans manifest : on recharge les trois listes
                var merged = previous ?: MediaCollectionOverviewCache()
                // This keeps the earliest error in video, music, live order. The manifest error is
                // used only when none of the three failed.
                var firstErr: Outcome<Unit>? = null
                when (
                    val r = try {
                        Outcome.Ok(ctx.bundle.playlistApi.myPlaylist())
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        Outcome.Err(e.toAppError())
                    }
                ) {
                    is Outcome.Ok -> {
                        // Without a manifest, the playlist's updatedAt stands in as its revision.
                        merged = merged.copy(video = r.value, videoRevision = r.value.updatedAt)
                        _cacheUpdates.tryEmit(PlaylistCacheUpdate.Video(r.value))
                    }
                    is Outcome.Err -> firstErr = r
                }
                when (
                    val r = try {
                        Outcome.Ok(ctx.bundle.playlistApi.listMusicPlaylists())
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        Outcome.Err(e.toAppError())
                    }
                ) {
                    is Outcome.Ok -> {
                        // musicEntries and musicOrderRevision are left unchanged, so a later
                        // manifest sync still compares against the last manifest state.
                        merged = merged.copy(music = r.value, musicSynced = true)
                        _cacheUpdates.tryEmit(PlaylistCacheUpdate.MusicList(r.value))
                    }
                    is Outcome.Err -> if (firstErr == null) firstErr = r
                }
                when (
                    val r = try {
                        Outcome.Ok(ctx.bundle.playlistApi.listLivePlaylist())
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        Outcome.Err(e.toAppError())
                    }
                ) {
                    is Outcome.Ok -> {
                        merged = merged.copy(live = r.value, liveSynced = true)
                        _cacheUpdates.tryEmit(PlaylistCacheUpdate.Live(r.value))
                    }
                    is Outcome.Err -> if (firstErr == null) firstErr = r
                }
                // A video carried over from the previous cache also counts, so a cache with a
                // video is rewritten even when all three fetches fail.
                val success = merged.video != null || merged.musicSynced || merged.liveSynced
                if (!success) return firstErr ?: manifestOutcome
                cacheStore.writeOverview(scope, merged.copy(updatedAt = now))
                lastSyncScope = scope
                lastSyncAtMs = now
                return Outcome.Ok(Unit)
            }
        }
    }
}
