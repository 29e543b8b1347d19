package com.evnomex.client.data.repository

import com.evnomex.client.core.auth.SessionManager
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.RoutingContext
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.domain.repository.PlaylistCacheUpdate
import com.evnomex.client.domain.repository.PlaylistRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class PlaylistRepositoryImpl(
    private val router: LibraryRouter,
    private val cacheStore: MediaCollectionCacheStore,
    private val session: SessionManager,
    private val appScope: CoroutineScope
) : PlaylistRepository {
    private var lastSyncAtMs: Long = 0
    private var lastSyncScope: String? = null
    /**
     * There is no replay, so collectors that subscribe later miss earlier updates; the 16 extra
     * slots absorb bursts.
     */
    private val _cacheUpdates = MutableSharedFlow<PlaylistCacheUpdate>(extraBufferCapacity = 16)
    override val cacheUpdates: SharedFlow<PlaylistCacheUpdate> = _cacheUpdates.asSharedFlow()
    private val syncMutex = Mutex()
    private val detailSyncMutex = Mutex()

    private suspend fun homeCtx(): Outcome<RoutingContext> = router.resolve(null)

    // Cache entries are keyed per server and user; null when not signed in.
    private fun cacheScope(): String? {
        val authenticated = session.state.value as? SessionState.Authenticated ?: return null
        return "${authenticated.server.id}:${authenticated.profile.userId}"
    }

    private fun scheduleSync(force: Boolean = false) {
        // Launched on the app scope, so the sync outlives the caller.
        appScope.launch { synchronizeCache(force) }
    }

    // After a successful change, forces a full resync and optionally refreshes one playlist detail.
    private fun <T> invalidateOnSuccess(result: Outcome<T>, detailKey: String? = null): Outcome<T> {
        if (result is Outcome.Ok) {
            lastSyncAtMs = 0L
            appScope.launch {
                synchronizeCache(force = true)
                // The detail refresh runs only after the forced full sync finishes, because both
                // run in sequence in one coroutine.
                detailKey?.let { refreshMusicDetail(it) }
            }
        }
        // The result is returned at once and unchanged, so callers never wait for the resync;
        // failures schedule nothing.
        return result
    }

}
