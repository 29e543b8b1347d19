/*
 * Serves the signed-in user's video, music and live playlists from a per-scope overview cache and
 * a per-playlist detail cache, and sends every change to the playlist API reached through the
 * router. Reads return cached data at once and start a background sync. When nothing is cached, a
 * read forces a sync and then falls back to a direct API call. synchronizeCache runs under one
 * mutex and compares a server manifest's revisions with the cached ones, reloading only the lists
 * that changed; refreshMusicDetail, under a second mutex, does the same for one playlist's detail.
 * Successful playlist edits clear the 15 s throttle and then either launch a forced sync on
 * appScope or reload the video playlist directly, and each freshly fetched list or detail is also
 * pushed to collectors through cacheUpdates.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.auth.SessionManager
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.model.CreateMusicPlaylistRequest
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.JsonMusicPlaylistImportRequest
import com.evnomex.client.core.model.MusicPlaybackStateRequest
import com.evnomex.client.core.model.MusicPlaylistAddResponse
import com.evnomex.client.core.model.MusicPlaylistDetail
import com.evnomex.client.core.model.MusicPlaylistListOrderRequest
import com.evnomex.client.core.model.MusicPlaylistOrderRequest
import com.evnomex.client.core.model.MusicPlaylistOrderResponse
import com.evnomex.client.core.model.MusicPlaylistRef
import com.evnomex.client.core.model.MusicPlaylistRefreshResponse
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.MusicPlaylistUrlImportRequest
import com.evnomex.client.core.model.MusicPreviewRequest
import com.evnomex.client.core.model.MusicResumeResponse
import com.evnomex.client.core.model.PlaylistLiveAddRequest
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.model.PlaylistMusicAddRequest
import com.evnomex.client.core.model.PlaylistRenameRequest
import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.model.PlaylistVideoAddRequest
import com.evnomex.client.core.model.PlaylistVideoAddResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.RoutingContext
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.core.playlist.MediaCollectionOverviewCache
import com.evnomex.client.core.playlist.MusicCollectionDetailCache
import com.evnomex.client.domain.repository.PlaylistCacheUpdate
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

/**
 * The router picks the bundle whose playlistApi is called. cacheStore persists both caches under
 * the key from cacheScope, and session supplies the signed-in identity. appScope runs background
 * syncs, so they are not tied to the coroutine of the caller that started them.
 */
class PlaylistRepositoryImpl(
    private val router: LibraryRouter,
    private val cacheStore: MediaCollectionCacheStore,
    private val session: SessionManager,
    private val appScope: CoroutineScope
) : PlaylistRepository {
    /**
     * Together with lastSyncScope, this records the last completed sync; a non-forced sync is
     * skipped when the scope matches and fewer than 15 000 ms have passed. Setting it to 0 makes
     * that check fail, because now minus 0 is the full epoch time, and this is how edits force the
     * next sync to run.
     */
    private var lastSyncAtMs: Long = 0
    private var lastSyncScope: String? = null
    /**
     * There is no replay, so updates emitted while nobody collects are not kept for later
     * collectors. The extra buffer of 16 lets tryEmit return without suspending while subscribers
     * lag; its boolean result is never checked, so an update that does not fit is simply not
     * delivered.
     */
    private val _cacheUpdates = MutableSharedFlow<PlaylistCacheUpdate>(extraBufferCapacity = 16)
    override val cacheUpdates: SharedFlow<PlaylistCacheUpdate> = _cacheUpdates.asSharedFlow()
    /**
     * syncMutex keeps two synchronizeCache passes from interleaving their reads and writes of the
     * overview, and detailSyncMutex does the same for detail refreshes. The two locks are
     * independent, so a detail refresh can run while a full sync is in progress.
     */
    private val syncMutex = Mutex()
    private val detailSyncMutex = Mutex()

    /**
     * Resolving with null selects the route used by every playlist call here except
     * warmMusicPreview, which passes its own federatedId.
     */
    private suspend fun homeCtx(): Outcome<RoutingContext> = router.resolve(null)

    // Cache entries are keyed per server and user; null when not signed in.
    private fun cacheScope(): String? {
        // Any session state other than Authenticated yields null, which callers turn into
        // AppError.TokenExpired. Example: server id 3 and user 42 give the key "3:42", so
        // switching server or account reads and writes a separate cache.
        val authenticated = session.state.value as? SessionState.Authenticated ?: return null
        return "${authenticated.server.id}:${authenticated.profile.userId}"
    }

    /**
     * Fire-and-forget: the sync's outcome is discarded, so background failures never reach the
     * caller that triggered it. Without force, the 15 s throttle makes this a no-op right after a
     * completed sync.
     */
    private fun scheduleSync(force: Boolean = false) {
        appScope.launch { synchronizeCache(force) }
    }

    // After a successful change, forces a full resync and optionally refreshes one playlist detail.
    private fun <T> invalidateOnSuccess(result: Outcome<T>, detailKey: String? = null): Outcome<T> {
        if (result is Outcome.Ok) {
            // Clearing the timestamp means that a non-forced sync reaching the throttle check
            // before this forced one completes is not skipped.
            lastSyncAtMs = 0L
            appScope.launch {
                synchronizeCache(force = true)
                detailKey?.let { refreshMusicDetail(it) }
            }
        }
        return result
    }

    // ─── Cache synchronisation ──────────────────────────────────────────────

    /**
     * Reads the overview cache, refreshes the video, music and live playlists
     * from the API when their revision changed, writes the cache back and
     * records the time of the last sync. A non-forced call within 15 s of the
     * last sync of the same scope does nothing.
     */
    override suspend fun synchronizeCache(force: Boolean): Outcome<Unit> = syncMutex.withLock {
        // A signed-out session fails before any network call and leaves the throttle fields
        // unchanged.
        val scope = cacheScope() ?: return Outcome.Err(
            AppError.TokenExpired,
        )
        val now = System.currentTimeMillis()
        // Example: last sync at 10 000 ms, now 20 000 ms, same scope: 10 000 < 15 000, so Ok(Unit)
        // returns with no network call, while at 26 000 ms the sync runs. A scope different from
        // the last one is never throttled.
        if (!force && lastSyncScope == scope && now - lastSyncAtMs < 15_000L) {
            return Outcome.Ok(Unit)
        }

        // A route that can't be resolved returns its error unchanged, and the cache stays as it
        // was.
        val ctx = when (val resolved = homeCtx()) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> return resolved
        }

        // This is both the merge base and the marker of a first run. With no previous overview, a
        // failed music or live fetch below ends the sync with that error; with one, those failures
        // keep the old list. The video section depends instead on whether a video playlist is
        // already cached.
        val previous = cacheStore.readOverview(scope)
        when (
            val manifestOutcome = try {
                // The manifest carries revisions rather than lists. If fetching it throws anything
                // but cancellation, the Err branch reloads all three lists unconditionally.
                Outcome.Ok(ctx.bundle.playlistApi.syncManifest())
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
        ) {
            is Outcome.Ok -> {
                val manifest = manifestOutcome.value
                var merged = previous ?: MediaCollectionOverviewCache()

                // Video reloads when none is cached or its revision differs from the manifest's. A
                // manifest without video gives a null revision, which equals a cached null
                // revision, so a cached video is then kept.
                val videoRev = manifest.video?.revision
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
                            // Stores the manifest revision rather than the response's updatedAt,
                            // which storeVideo and the Err branch use, so the next comparison is
                            // against the manifest again.
                            merged = merged.copy(video = r.value, videoRevision = videoRev)
                            _cacheUpdates.tryEmit(PlaylistCacheUpdate.Video(r.value))
                        }
                        is Outcome.Err -> if (merged.video == null) return r
                    }
                }

                // Keying the entries lets the whole map be compared by value with the stored
                // musicEntries: any added, removed or re-revisioned playlist makes them unequal.
                // If two manifest entries share a key, associate keeps the later one.
                val syncMap = manifest.music.associate { it.key to it }
                // The list reloads on a first run, on any entry change or on a new order revision;
                // otherwise the whole music section, including detail pruning, is skipped.
                val musicListChanged = previous == null ||
                    merged.musicEntries != syncMap ||
                    merged.musicOrderRevision != manifest.musicOrderRevision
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
                            // musicEntries and the order revision are saved only together with a
                            // successfully fetched list. A failed fetch therefore keeps the old
                            // map, and the next sync sees the same difference and tries again.
                            merged = merged.copy(
                                music = r.value,
                                musicSynced = true,
                                musicEntries = syncMap,
                                musicOrderRevision = manifest.musicOrderRevision,
                            )
                            _cacheUpdates.tryEmit(PlaylistCacheUpdate.MusicList(r.value))
                        }
                        is Outcome.Err -> if (previous == null) return r
                    }
                    // Drops the detail of music playlists that are no longer in the manifest
                    previous?.musicEntries?.keys?.minus(syncMap.keys)?.forEach { id ->
                        cacheStore.removeMusicDetail(scope, id)
                    }
                }

                // Live checks previous rather than a cached list, so on a first run it is fetched
                // even when the manifest has no live revision. Later runs reload it only when the
                // cached revision differs, and a null revision on both sides counts as equal.
                val liveRev = manifest.live?.revision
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
                // Written once, after all three sections, and stamped with the time read before
                // the network calls. An early return above skips this write, so lists fetched
                // earlier in that run reach collectors through cacheUpdates but are not stored.
                cacheStore.writeOverview(scope, merged.copy(savedAtEpochMs = now))
                // The throttle is set only after a completed write, so a sync that returned early
                // is attempted again by the next non-forced call.
                lastSyncScope = scope
                lastSyncAtMs = now
                return Outcome.Ok(Unit)
            }
            is Outcome.Err -> {
                // Fallback without a manifest: the three lists are reloaded
                var merged = previous ?: MediaCollectionOverviewCache()
                // Holds the first failure, checking video, then music, then live; it is returned
                // only when no list at all is usable afterwards.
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
                        // Records updatedAt as the revision. A later manifest sync compares it
                        // with manifest.video.revision, so the video reloads there unless the two
                        // values are equal.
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
                        // musicEntries and musicOrderRevision keep their old values here, so the
                        // next manifest sync still compares against the last manifest that was
                        // stored.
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
                // Data cached by earlier runs counts too: with a previous video or any synced
                // list, this reports Ok and rewrites the cache even when all three fetches just
                // failed. Only when nothing is usable does it return the first fetch error.
                val success = merged.video != null || merged.musicSynced || merged.liveSynced
                if (!success) return firstErr ?: manifestOutcome
                cacheStore.writeOverview(scope, merged.copy(savedAtEpochMs = now))
                lastSyncScope = scope
                lastSyncAtMs = now
                return Outcome.Ok(Unit)
            }
        }
    }

    private suspend fun storeVideo(scope: String, value: PlaylistResponse) {
        // Read-modify-write: only the video fields and savedAtEpochMs change, and the music and
        // live data already cached for this scope are kept. A missing entry starts from an empty
        // overview.
        val current = cacheStore.readOverview(scope) ?: MediaCollectionOverviewCache()
        val payload =
            current.copy(
                video = value,
                videoRevision = value.updatedAt,
                savedAtEpochMs = System.currentTimeMillis()
            )
        cacheStore.writeOverview(scope, payload)
    }


    /**
     * Reloads the video playlist directly, without the manifest or syncMutex, then writes it into
     * the overview and notifies collectors. deleteItem and addVideoItem await this after a
     * successful edit, so the stored playlist reflects the change before they return.
     */
    private suspend fun refreshVideoPlaylist(): Outcome<PlaylistResponse> {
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
                // Stored before it is emitted, so a collector that rereads the store when notified
                // sees the new value.
                storeVideo(scope, fresh.value)
                _cacheUpdates.tryEmit(PlaylistCacheUpdate.Video(fresh.value))
                fresh
            }
            is Outcome.Err -> fresh
        }
    }


    /**
     * Replaces only the music list and sets musicSynced. musicEntries are left as they were, so a
     * later manifest sync still reloads the list when the manifest entries differ from them.
     */
    private suspend fun storeMusicList(scope: String, value: List<MusicPlaylistSummary>) {
        val current = cacheStore.readOverview(scope) ?: MediaCollectionOverviewCache()
        val payload =
            current.copy(
                music = value,
                musicSynced = true,
                savedAtEpochMs = System.currentTimeMillis()
            )
        cacheStore.writeOverview(scope, payload)
    }


    /**
     * Replaces only the live list and sets liveSynced. liveRevision is kept, so the next manifest
     * sync still compares the manifest against the last revision it stored.
     */
    private suspend fun storeLive(scope: String, value: List<PlaylistLiveItem>) {
        val current = cacheStore.readOverview(scope) ?: MediaCollectionOverviewCache()
        val payload =
            current.copy(
                live = value,
                liveSynced = true,
                savedAtEpochMs = System.currentTimeMillis()
            )
        cacheStore.writeOverview(scope, payload)
    }

    // Serves the cached detail while its revision matches the overview entry;
    // otherwise fetches it, stores it and announces the update.
    private suspend fun refreshMusicDetail(key: String): Outcome<MusicPlaylistDetail> = detailSyncMutex.withLock {
        // Keys have the form "system:<preset>" or "user:<id>". Missing scope and route failures
        // both return before the detail cache is read.
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        val ctx = when (val r = homeCtx()) {
            is Outcome.Ok -> r.value; is Outcome.Err -> return r
        }
        // The overview entry supplies the current revision. Without an entry, the cached detail is
        // never returned here, and a fetch always happens.
        val listEntry = cacheStore.readOverview(scope)?.musicEntries?.get(key)
        val cached = cacheStore.readMusicDetail(scope, key)
        if (cached != null && listEntry != null && cached.revision == listEntry.revision) {
            return Outcome.Ok(cached.detail)
        }
        val result: Outcome<MusicPlaylistDetail> = when {
            // A "system:" key sends whatever follows the prefix as the preset key.
            key.startsWith("system:") -> try {
                Outcome.Ok(ctx.bundle.playlistApi.getSystemMusicPlaylist(key.removePrefix("system:")))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            else -> {
                // Example: "user:7" fetches playlist 7, while "user:x" yields NotFoundOrMissing
                // without a network call. A key with neither prefix is parsed as it is, so "7"
                // also reaches playlist 7.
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
            val detail = result.value
            // The revision stored with the detail is the overview entry's revision when there is
            // one, else updatedAt, else contentVersion as text, else the literal "untracked".
            // Example: no entry, no updatedAt and contentVersion 5 give "5".
            val revEntry = listEntry?.revision
                ?: detail.updatedAt
                ?: detail.contentVersion?.toString()
                ?: "untracked"
            // A failed fetch leaves the previously cached detail in place, which getMusicPlaylist
            // and getSystemMusicPlaylist can still serve.
            cacheStore.writeMusicDetail(scope, MusicCollectionDetailCache(key, revEntry, detail))
            _cacheUpdates.tryEmit(PlaylistCacheUpdate.MusicDetail(key, detail))
        }
        return result
    }

    /**
     * Cache first: a cached video returns immediately and starts a throttled background sync.
     */
    override suspend fun get(federatedId: String?): Outcome<PlaylistResponse> {
        val cacheScope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        cacheStore.readOverview(cacheScope)?.video?.let {
            scheduleSync()
            return Outcome.Ok(it)
        }
        // The forced sync's outcome is ignored; the cache is read again, and only if it still has
        // no video does this fetch directly. In that case the caller gets this fetch's error
        // rather than the sync's.
        synchronizeCache(force = true)
        cacheStore.readOverview(cacheScope)?.video?.let { return Outcome.Ok(it) }
        val ctx = when (val home = homeCtx()) {
            is Outcome.Ok -> home.value
            is Outcome.Err -> return home
        }
        // This direct fetch stores the result but neither emits to cacheUpdates nor sets the
        // throttle.
        val outcome: Outcome<PlaylistResponse> = try {
            Outcome.Ok(ctx.bundle.playlistApi.myPlaylist())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        if (outcome is Outcome.Ok) {
            storeVideo(cacheScope, outcome.value)
        }
        return outcome
    }

    /**
     * On any failure, including an unresolvable route, the error returns at once and the cache is
     * not touched.
     */
    override suspend fun deleteItem(itemId: Long, federatedId: String?): Outcome<Unit> {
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
        if (result !is Outcome.Ok) {
            return result
        }
        // Force the next sync to run, then reload the cached playlist
        lastSyncAtMs = 0L
        // Its outcome is discarded: the delete has already succeeded, so the call reports Ok even
        // if the reload fails.
        refreshVideoPlaylist()
        return result
    }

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
        // Example: a remote library whose sourceServerId is "r12" sends 12. A local library, an
        // unknown federatedId or an id that is not numeric after stripping sends null.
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
                if (e is CancellationException) throw e
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }
        // Same handling after an edit as deleteItem: the throttle is cleared and the video
        // playlist reloaded, and the reload's own outcome is ignored.
        if (result is Outcome.Ok) {
            lastSyncAtMs = 0L
            refreshVideoPlaylist()
        }
        return result
    }

    /**
     * The musicSynced flag, not whether the list is empty, decides whether the cache counts, so a
     * user with no music playlists still gets a cached empty list.
     */
    override suspend fun listMusicPlaylists(
        federatedId: String?,
    ): Outcome<List<MusicPlaylistSummary>> {
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        cacheStore.readOverview(scope)?.takeIf(MediaCollectionOverviewCache::musicSynced)?.let { cache ->
            scheduleSync()
            return Outcome.Ok(cache.music)
        }
        synchronizeCache(force = true)
        cacheStore.readOverview(scope)?.takeIf(MediaCollectionOverviewCache::musicSynced)?.let { cache ->
            return Outcome.Ok(cache.music)
        }
        // A route failure returns directly. A successful fetch is stored, but no update is
        // emitted.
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
        // The forced sync runs in the background and the new summary returns without waiting for
        // it, so a list read right away may still come from the cached list.
        invalidateOnSuccess(outcome)
        return outcome
    }

    /**
     * Success triggers a full forced sync on appScope, not the awaited video reload that
     * deleteItem uses.
     */
    override suspend fun removePlannedMovie(itemId: Long): Outcome<Unit> {
        val result = when (val ctx = homeCtx()) {
            is Outcome.Ok -> {
                val response = try {
                    Outcome.Ok(ctx.value.bundle.playlistApi.removePlannedMovie(itemId))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Outcome.Err(e.toAppError())
                }
                // The response value is dropped, and the caller only learns success or failure.
                when (response) {
                    is Outcome.Ok -> Outcome.Ok(Unit)
                    is Outcome.Err -> response
                }
            }
            is Outcome.Err -> ctx
        }
        return result.also { invalidateOnSuccess(it) }
    }

    /**
     * The returned summary comes straight from the import call; the cached list catches up through
     * the background sync.
     */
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

    /**
     * The element is placed in the request unchanged, with no local check of its structure.
     */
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
        val scope = cacheScope()
            ?: return Outcome.Err(AppError.TokenExpired)
        // Must use the same key format that refreshMusicDetail parses and that the music edit
        // methods pass to invalidateOnSuccess.
        val key = "user:$playlistId"
        // A cached copy is returned at once and refreshed in the background.
        cacheStore.readMusicDetail(scope, key)?.let { cached ->
            appScope.launch {
                // Not forced: within 15 s of the last sync the manifest is not rechecked, so the
                // detail is compared with the revision already in the overview.
                synchronizeCache()
                refreshMusicDetail(key)
            }
            return Outcome.Ok(cached.detail)
        }
        // The forced sync's outcome is ignored. refreshMusicDetail then fetches the detail itself,
        // and if no manifest entry exists it stores the detail under a revision it derives on its
        // own.
        synchronizeCache(true)
        return refreshMusicDetail(key)
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Music — no federation bucket
    // ────────────────────────────────────────────────────────────────────────────

    override suspend fun getSystemMusicPlaylist(
        presetKey: String,
        federatedId: String?,
    ): Outcome<MusicPlaylistDetail> {
        // Same flow as getMusicPlaylist, using a "system:" key.
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)
        val key = "system:$presetKey"
        return cacheStore.readMusicDetail(scope, key)?.let { cached ->
            // Serve the cached detail now and refresh it in the background.
            appScope.launch {
                synchronizeCache()
                refreshMusicDetail(key)
            }
            Outcome.Ok(cached.detail)
        } ?: run {
            synchronizeCache(force = true)
            refreshMusicDetail(key)
        }
    }

    override suspend fun replaceMusicPlaylistListOrder(
        items: List<MusicPlaylistRef>,
        federatedId: String?,
    ): Outcome<MusicPlaylistOrderResponse> {
        // After success, the forced resync sees the changed musicOrderRevision and reloads the
        // list. No detail key is passed, so no single playlist detail is refreshed.
        val result: Outcome<MusicPlaylistOrderResponse> = when (val ctx = homeCtx()) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playlistApi.replaceMusicPlaylistListOrder(
                        MusicPlaylistListOrderRequest(items = items),
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Outcome.Err(t.toAppError())
            }
            is Outcome.Err -> ctx
        }
        invalidateOnSuccess(result)
        return result
    }

    /**
     * A direct pass-through with no caching and no invalidation.
     */
    override suspend fun musicResume(federatedId: String?): Outcome<MusicResumeResponse> =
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

    /**
     * Sends the playback state and discards the response; nothing is cached or invalidated.
     */
    override suspend fun putMusicPlaybackState(
        body: MusicPlaybackStateRequest,
        federatedId: String?,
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

    override suspend fun warmMusicPreview(body: MusicPreviewRequest, federatedId: String?): Outcome<Boolean> {
        // Routes by the given federatedId, unlike the other calls in this class, which use the
        // null route.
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
        // Reports true only when the preview is allowed and not stale. Example: previewAllowed
        // true with stale true gives false.
        return when (result) {
            is Outcome.Ok -> Outcome.Ok(result.value.previewAllowed && !result.value.stale)
            is Outcome.Err -> result
        }
    }

    override suspend fun renameMusicPlaylist(playlistId: Long, name: String, federatedId: String?): Outcome<Unit> {
        val ctx = homeCtx()
        val outcome: Outcome<Unit> = when (ctx) {
            is Outcome.Ok -> {
                val r = try {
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
        // The detail key makes the renamed playlist's detail refetch after the resync if its
        // revision changed.
        invalidateOnSuccess(outcome, "user:$playlistId")
        return outcome
    }

    override suspend fun deleteMusicPlaylist(playlistId: Long, federatedId: String?): Outcome<Unit> {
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
        // No detail key is passed. When the resync finds the music list changed, it removes the
        // cached detail of every playlist that has left the manifest.
        invalidateOnSuccess(outcome)
        return outcome
    }

    override suspend fun deleteMusicPlaylistItem(playlistId: Long, itemId: Long, federatedId: String?): Outcome<Unit> {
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
        // The detail key refreshes this playlist's cached detail after the resync, so the removed
        // item disappears there too.
        invalidateOnSuccess(outcome, "user:$playlistId")
        return outcome
    }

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
        // mapCatching calls the API only when the route resolved, and the resulting outcome is
        // both passed to invalidateOnSuccess and returned. sourceTrackIds are sent only when a
        // remote source server id was found; otherwise they are dropped.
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
     * Same pattern as addMusic, for reordering items within one playlist; the detail key lets its
     * cached detail refresh after the sync.
     */
    override suspend fun replaceMusicPlaylistOrder(
        playlistId: Long,
        itemIds: List<Long>,
        federatedId: String?,
    ): Outcome<MusicPlaylistOrderResponse> = homeCtx()
        .mapCatching { ctx -> ctx.bundle.playlistApi.replaceMusicPlaylistOrder(playlistId, MusicPlaylistOrderRequest(itemIds)) }
        .also { invalidateOnSuccess(it, "user:$playlistId") }

    /**
     * Asks the server to refresh one playlist; on success the forced sync and then the detail
     * refresh follow in the background.
     */
    override suspend fun refreshMusicPlaylist(playlistId: Long, federatedId: String?): Outcome<MusicPlaylistRefreshResponse> = homeCtx()
        .mapCatching { ctx -> ctx.bundle.playlistApi.refreshMusicPlaylist(playlistId) }
        .also { invalidateOnSuccess(it, "user:$playlistId") }

    /**
     * Same cache-first flow as listMusicPlaylists, gated by liveSynced.
     */
    override suspend fun listLivePlaylist(): Outcome<List<PlaylistLiveItem>> {
        val scope = cacheScope() ?: return Outcome.Err(AppError.TokenExpired)

        cacheStore.readOverview(scope)?.takeIf { it.liveSynced }?.let { overview ->
            scheduleSync()
            return Outcome.Ok(overview.live)
        }

        synchronizeCache(force = true)
        cacheStore.readOverview(scope)?.takeIf { it.liveSynced }?.let { overview ->
            return Outcome.Ok(overview.live)
        }

        // Calls router.resolve(null) directly, the same route that homeCtx returns.
        val target = when (val routed = router.resolve(null)) {
            is Outcome.Ok -> routed.value
            is Outcome.Err -> return routed
        }
        val outcome: Outcome<List<PlaylistLiveItem>> = try {
            Outcome.Ok(target.bundle.playlistApi.listLivePlaylist())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        // Stored without emitting to cacheUpdates, like the other direct fetches after a sync.
        if (outcome is Outcome.Ok) storeLive(scope, outcome.value)
        return outcome
    }

    override suspend fun addLiveChannel(channelId: Long): Outcome<Unit> {
        // On success, the throttle is cleared and a forced sync launched; the live list reloads
        // there when the manifest's live revision differs from the cached one.
        val outcome: Outcome<Unit> = when (val routed = router.resolve(null)) {
            is Outcome.Err -> routed
            is Outcome.Ok -> {
                val response = try {
                    Outcome.Ok(routed.value.bundle.playlistApi.addLiveChannel(PlaylistLiveAddRequest(channelId)))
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

    override suspend fun deleteLiveChannel(channelId: Long): Outcome<Unit> {
        // Same flow as addLiveChannel; a route or API failure returns without touching the cache.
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

/** Applies [transform] to a success value; failures other than cancellation become [Outcome.Err]. */
private inline fun <T, R> Outcome<T>.mapCatching(transform: (T) -> R): Outcome<R> = when (this) {
    is Outcome.Ok -> try {
        // Only the transform is guarded; an Err is returned as it is, with its original error.
        Outcome.Ok(transform(value))
    } catch (error: Throwable) {
        // Rethrown so that coroutine cancellation still stops the caller instead of turning into
        // an Err.
        if (error is CancellationException) throw error
        Outcome.Err(error.toAppError())
    }
    is Outcome.Err -> this
}
