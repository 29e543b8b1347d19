/*
 * Sends playback progress to a progress API picked per library and keeps undelivered reports in an
 * offline queue held by ProgressStore. Most public methods resolve a ProgressApi through
 * LibraryRouter by federated id, or from the configurator's current bundle for the local
 * continue-watching list. They then run the call inside runAppCatching so exceptions become
 * Outcome.Err, and map the response. report drains the queue before it sends, and enqueues a
 * snapshot when a retryable failure occurs. flushPending replays queued items in order and stops
 * at the first retryable failure.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.PlaybackProgress
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.model.ProgressRequest
import com.evnomex.client.core.model.WatchStateRequest
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.DeviceInfo
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.api.ProgressApi
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playback.ProgressStore
import com.evnomex.client.domain.repository.ProgressRepository
import java.util.concurrent.CancellationException

/**
 * Combines the network layer with the local queue: configurator and router supply APIs,
 * progressStore holds pending snapshots keyed by item id and federated id, and deviceInfo stamps
 * every request.
 */
class ProgressRepositoryImpl(
    private val configurator: ConnectionConfigurator,
    private val router: LibraryRouter,
    private val progressStore: ProgressStore,
    private val deviceInfo: DeviceInfo,
) : ProgressRepository {

    /**
     * A routing error from router.resolve is passed through unchanged; on success only the
     * bundle's progressApi is taken from the resolved context.
     */
    private suspend fun progressApiFor(federatedId: String?): Outcome<ProgressApi> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> Outcome.Ok(ctx.value.bundle.progressApi)
            is Outcome.Err -> ctx
        }

    /** Runs [block], turning failures (except cancellation) into [Outcome.Err]. */
    private inline fun <T> runAppCatching(block: () -> T): Outcome<T> =
        try {
            Outcome.Ok(block())
        } catch (e: Throwable) {
            // The imported class is the one coroutine cancellation throws on the JVM, so
            // rethrowing it lets cancellation propagate instead of being reported as an AppError.
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }

    override suspend fun report(
        partId: Long,
        positionMs: Long,
        durationMs: Long?,
        state: String,
        metadataItemId: Long?,
        federatedId: String?,
        playbackContextToken: String?,
        clientSessionId: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
        watchedMs: Long?,
    ): Outcome<ProgressDto> {
        // Replays older queued snapshots before the new one, so the server receives positions in
        // order. A failed flush only returns from flushPending and does not stop this report.
        flushPending()
        // The position is clamped for the request only, so -500 is sent as 0.
        val request = ProgressRequest(
            partId = partId,
            positionMs = positionMs.coerceAtLeast(0),
            metadataItemId = metadataItemId,
            durationMs = durationMs,
            state = state,
            deviceId = deviceInfo.deviceId,
            libraryViewId = libraryViewId,
            viewItemId = viewItemId,
            playbackContextToken = playbackContextToken,
            clientSessionId = clientSessionId,
            watchedMs = watchedMs,
        )

        val api = when (val apiResult = progressApiFor(federatedId)) {
            is Outcome.Ok -> apiResult.value
            is Outcome.Err -> {
                // The route could not be resolved, so the snapshot is queued for a later flush and
                // the routing error is returned as-is.
                enqueueOnFailure(
                    partId, positionMs, durationMs, state,
                    metadataItemId, federatedId, playbackContextToken, clientSessionId,
                    libraryViewId, viewItemId, watchedMs,
                )
                return apiResult
            }
        }

        val result = runAppCatching { api.saveProgress(request) }
        when (result) {
            is Outcome.Ok -> {
                // A delivered report supersedes any queued snapshot for this item, so that
                // snapshot is dropped.
                if (metadataItemId != null) progressStore.remove(metadataItemId, federatedId)
            }
            is Outcome.Err -> {
                // Permission and not-found errors are terminal. Every other error keeps the report
                // queued.
                if (isRetryableProgressError(result.error)) {
                    enqueueOnFailure(
                        partId, positionMs, durationMs, state,
                        metadataItemId, federatedId, playbackContextToken, clientSessionId,
                        libraryViewId, viewItemId, watchedMs,
                    )
                } else if (metadataItemId != null) {
                    // Non-retryable: drop the queued snapshot.
                    progressStore.remove(metadataItemId, federatedId)
                }
            }
        }
        return result
    }

    /** Terminal responses mean this row should not stay/retry in the offline queue. */
    private fun isRetryableProgressError(error: AppError) = when (error) {
        is AppError.PermissionDenied, is AppError.NotFoundOrMissing -> false
        else -> true
    }

    /**
     * Stores a snapshot only when both metadataItemId and durationMs are known; if either is null,
     * the failed report is not kept anywhere. The current wall-clock time is recorded with it.
     */
    private fun enqueueOnFailure(
        partId: Long,
        positionMs: Long,
        durationMs: Long?,
        state: String?,
        metadataItemId: Long?,
        federatedId: String?,
        playbackContextToken: String?,
        clientSessionId: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
        watchedMs: Long?,
    ) {
        if (metadataItemId != null && durationMs != null) {
            progressStore.enqueue(
                PlaybackProgress(
                    metadataItemId, partId, positionMs, durationMs,
                    false,
                    System.currentTimeMillis(),
                    false,
                    state,
                    federatedId,
                    playbackContextToken,
                    clientSessionId,
                    libraryViewId,
                    viewItemId,
                    watchedMs,
                ),
            )
        }
    }

    /**
     * Returns Ok(null) both when the response has no entry for the item and when its entry is
     * marked completed, so callers see no position to resume in either case.
     */
    override suspend fun restorePosition(
        metadataItemId: Long,
        federatedId: String?,
        libraryViewId: Long?,
    ): Outcome<Long?> {
        val api = when (val apiResult = progressApiFor(federatedId)) {
            is Outcome.Ok -> apiResult.value
            is Outcome.Err -> return apiResult
        }
        // The single id is sent as a string, and the response list is searched for an exact
        // metadataItemId match rather than taking its first element.
        return when (val progress = runAppCatching { api.getProgress(metadataItemId.toString(), libraryViewId = libraryViewId) }) {
            is Outcome.Ok -> Outcome.Ok(
                progress.value.items.firstOrNull { it.metadataItemId == metadataItemId }
                    ?.takeUnless { it.completed }
                    ?.positionMs,
            )
            is Outcome.Err -> progress
        }
    }

    /**
     * If no bundle is configured, requireApi throws, and runAppCatching turns that into an Err
     * instead of crashing.
     */
    override suspend fun continueWatching(limit: Int): Outcome<List<ContinueWatchingItem>> =
        when (val result = runAppCatching { requireApi().continueWatching(limit) }) {
            is Outcome.Ok -> Outcome.Ok(result.value.items)
            is Outcome.Err -> result
        }

    /**
     * A local failure fails the whole call, but a remote library that cannot be routed or fails
     * its request is skipped silently.
     */
    override suspend fun continueWatchingFederated(limit: Int): Outcome<List<ContinueWatchingItem>> {
        val local = when (val localResult = runAppCatching { requireApi().continueWatching(limit) }) {
            is Outcome.Ok -> localResult.value.items
            is Outcome.Err -> return localResult
        }
        val merged = local.toMutableList()
        // Each remote list is fetched with the same limit and tagged with its library's
        // federatedId. With limit 10 and two remotes, up to 30 items are merged and only the top
        // 10 are kept.
        router.remoteLibraries().forEach { lib ->
            val api = when (val apiResult = progressApiFor(lib.federatedId)) {
                is Outcome.Ok -> apiResult.value
                is Outcome.Err -> return@forEach
            }
            val remote = runAppCatching { api.continueWatching(limit) }
            if (remote is Outcome.Ok) {
                remote.value.items.forEach { item -> merged += item.copy(federatedId = lib.federatedId) }
            }
        }
        // lastPlayedAt is compared as a string, and null becomes "", which puts undated items
        // last.
        return Outcome.Ok(
            merged.sortedByDescending { it.lastPlayedAt ?: "" }.take(limit),
        )
    }

    override suspend fun removeContinueWatching(metadataItemId: Long, federatedId: String?): Outcome<Unit> {
        // The queued snapshot is dropped before any network call, so even a failed removal stops a
        // later flush from resending progress for this item.
        progressStore.remove(metadataItemId, federatedId)
        val api = when (val apiResult = progressApiFor(federatedId)) {
            is Outcome.Ok -> apiResult.value
            is Outcome.Err -> return apiResult
        }
        return when (val result = runAppCatching { api.removeContinueWatching(metadataItemId) }) {
            is Outcome.Ok -> Outcome.Ok(Unit)
            is Outcome.Err -> result
        }
    }

    /**
     * Ok(null) means the server returned no entry for this item; it is distinct from an Err.
     */
    override suspend fun progress(metadataItemId: Long, federatedId: String?, libraryViewId: Long?): Outcome<ProgressDto?> {
        val api = when (val apiResult = progressApiFor(federatedId)) {
            is Outcome.Ok -> apiResult.value
            is Outcome.Err -> return apiResult
        }
        return when (val list = runAppCatching { api.getProgress(metadataItemId.toString(), libraryViewId = libraryViewId) }) {
            is Outcome.Ok -> Outcome.Ok(list.value.items.firstOrNull { it.metadataItemId == metadataItemId })
            is Outcome.Err -> list
        }
    }

    override suspend fun progressMany(metadataItemIds: List<Long>, federatedId: String?, libraryViewId: Long?): Outcome<Map<Long, ProgressDto>> {
        // Non-positive and duplicate ids are removed, so [5, 0, 5, 7] is sent as "5,7". An empty
        // result returns an empty map without any network call.
        val ids = metadataItemIds.filter { it > 0 }.distinct()
        if (ids.isEmpty()) return Outcome.Ok(emptyMap())
        val api = when (val apiResult = progressApiFor(federatedId)) {
            is Outcome.Ok -> apiResult.value
            is Outcome.Err -> return apiResult
        }
        // associateBy keeps the last entry when the response repeats an id.
        return when (val list = runAppCatching { api.getProgress(ids.joinToString(","), libraryViewId = libraryViewId) }) {
            is Outcome.Ok -> Outcome.Ok(list.value.items.associateBy { it.metadataItemId })
            is Outcome.Err -> list
        }
    }

    override suspend fun setWatchState(
        item: ContinueWatchingItem,
        watched: Boolean,
    ): Outcome<Unit> {
        // Clearing the queued snapshot first keeps a later flushPending from resending the old
        // position for this item after its watch state changes.
        progressStore.remove(item.metadataItemId, item.federatedId)
        val api = when (val apiResult = progressApiFor(item.federatedId)) {
            is Outcome.Ok -> apiResult.value
            is Outcome.Err -> return apiResult
        }
        val result = runAppCatching {
            api.setWatchState(
                item.metadataItemId,
                WatchStateRequest(
                    partId = item.partId,
                    watched = watched,
                    libraryViewId = item.libraryViewId,
                    viewItemId = item.viewItemId,
                ),
            )
        }
        return when (result) {
            is Outcome.Ok -> Outcome.Ok(Unit)
            is Outcome.Err -> result
        }
    }

    override suspend fun flushPending() {
        // Skips reading the queue when the store reports that nothing is pending.
        if (progressStore.isEmpty()) return
        for (p in progressStore.pendingItems()) {
            // A routing failure ends the whole flush, so this item and every item after it stay
            // queued until the next call.
            val api = when (val apiResult = progressApiFor(p.federatedId)) {
                is Outcome.Ok -> apiResult.value
                is Outcome.Err -> return
            }
            val req = ProgressRequest(
                partId = p.partId,
                positionMs = p.positionMs,
                metadataItemId = p.itemId,
                durationMs = p.durationMs,
                state = p.state,
                deviceId = deviceInfo.deviceId,
                libraryViewId = p.libraryViewId,
                viewItemId = p.viewItemId,
                playbackContextToken = p.playbackContextToken,
                clientSessionId = p.clientSessionId,
                watchedMs = p.watchedMs,
            )
            // Success removes the item. A terminal error also removes it so it cannot block later
            // items, and a retryable error leaves it and all following items in place.
            when (val result = runAppCatching { api.saveProgress(req) }) {
                is Outcome.Ok -> progressStore.remove(p.itemId, p.federatedId)
                is Outcome.Err -> {
                    // Retryable failure: stop here and retry later.
                    if (isRetryableProgressError(result.error)) return
                    // Permanent failure: drop the item so it doesn't block the queue.
                    progressStore.remove(p.itemId, p.federatedId)
                }
            }
        }
    }

    /**
     * error() throws IllegalStateException when the configurator has no current bundle; callers
     * wrap this in runAppCatching.
     */
    private fun requireApi(): ProgressApi =
        configurator.current()?.progressApi ?: error("ApiBundle not configured")
}
