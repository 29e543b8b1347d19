package com.evnomex.client.core.playback

import android.os.SystemClock
import com.evnomex.client.core.model.CloudDirectRefreshRequest
import com.evnomex.client.core.model.CloudDirectUrlResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.CLOUD_CONTEXT_REJECTED
import com.evnomex.client.core.network.Outcome
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the direct-playback credential bundle for one part and keeps it usable. A background loop
 * refreshes it ahead of its refresh time, and callers force a refresh on resume or after 401/403
 * responses. Repeated or permanent failures latch a terminal error that every later call rethrows.
 * All deadlines are in elapsedMs units, so the default elapsedRealtime clock keeps them
 * independent of wall-clock changes.
 */
class CloudDirectSession(
    initial: CloudDirectUrlResponse,
    val partId: Long,
    private val initialContext: String?,
    private val libraryViewId: Long?,
    private val viewItemId: Long?,
    private val librarySectionId: Long? = null,
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val refresh: suspend (CloudDirectRefreshRequest) -> Outcome<CloudDirectUrlResponse>
) {
    // All times are in elapsedMs units. expiresAtMs and contextAtMs are null when a timestamp
    // can't be parsed. contextTtlMs is the context lifetime measured at fetch time, and
    // contextExpired reuses it to extend the context after accepted progress.
    data class Snapshot(
        val bundle: CloudDirectUrlResponse,
        val refreshAtMs: Long,
        val expiresAtMs: Long?,
        val contextAtMs: Long?,
        val contextTtlMs: Long?
    )

    // Serializes ensureFresh, authenticationFailed and subtitleAuthenticationFailed, so at most
    // one refresh runs at a time and each call sees the snapshot the previous one left.
    private val mutex = Mutex()
    // Every resolved URL this session has held is kept, not just the current one, so containsUrl
    // still matches requests built from earlier bundles.
    private val knownUrls = ConcurrentHashMap.newKeySet<String>()
    // Entries are stored as subtitleUrlKey values, so lookups must go through the same key
    // function.
    private val subtitleUrls = ConcurrentHashMap.newKeySet<String>()
    private var timer: Job? = null
    // Falls back to initialContext when the initial bundle carries no context token.
    @Volatile var snapshot: Snapshot = snapshot(initial.copy(playbackContextToken = initial.playbackContextToken ?: initialContext))
        private set
    // Once set, checkOpen and usable rethrow it on every call; nothing ever clears it.
    @Volatile private var terminal: IOException? = null
    @Volatile private var closed = false
    // Time of the last accepted progress report, used to extend context expiry; reset to null
    // after each successful refresh.
    @Volatile private var lastAcceptedProgressMs: Long? = null
    // Backoff deadline after a failed refresh; 0 means no backoff.
    @Volatile private var nextRetryAt = 0L
    // Consecutive failed non-subtitle refreshes; the third one latches terminal. Only changed
    // while the mutex is held.
    private var failures = 0
    // Separate backoff deadline for subtitle-only refreshes, so they never touch failures or
    // nextRetryAt.
    private var subtitleRetryAt = 0L

    init {
        initial.resolvedUrl?.let(knownUrls::add)
    }

    val playbackContextToken: String?
        get() = snapshot.bundle.playbackContextToken
    fun containsUrl(url: String) = knownUrls.contains(url)
    fun registerSubtitleUrls(urls: List<String>) {
        urls.forEach { subtitleUrls.add(subtitleUrlKey(it)) }
    }
    fun handlesSubtitle(url: String) = subtitleUrls.contains(subtitleUrlKey(url))
    // Only registered subtitle URLs are rewritten to the current stream ticket; any other URL is
    // returned unchanged.
    fun subtitleUrl(url: String) =
        if (handlesSubtitle(url)) replaceSubtitleTicket(url, snapshot.bundle.streamTicket) else url

    /** Refreshes only the ticket embedded in subtitle URLs. */
    suspend fun subtitleAuthenticationFailed(failedTicket: String?): Snapshot = mutex.withLock {
        checkOpen()
        val current = snapshot
        val currentTicket = current.bundle.streamTicket
        // A non-blank ticket that differs from the failed one means another caller already
        // refreshed, so the current snapshot is returned without a request.
        if (!currentTicket.isNullOrBlank() && currentTicket != failedTicket) return@withLock current
        // For 5 seconds after a failed subtitle refresh, callers fail fast instead of sending
        // another request.
        if (elapsedMs() < subtitleRetryAt) {
            throw CloudCredentialException("Subtitle ticket refresh is temporarily unavailable")
        }
        try {
            // With subtitleOnly set, every failure path in refreshLocked throws without
            // incrementing failures or setting terminal. A success still replaces the whole
            // snapshot.
            val next = refreshLocked(current, "resume", null, null, authFailure = false, subtitleOnly = true)
            val nextTicket = next.bundle.streamTicket
            // A blank ticket, or one equal to the failed ticket, counts as a failure and starts
            // the 5-second backoff below.
            if (nextTicket.isNullOrBlank() || nextTicket == failedTicket) {
                throw CloudCredentialException("Subtitle ticket could not be renewed")
            }
            subtitleRetryAt = 0L
            next
        } catch (error: IOException) {
            // CloudCredentialException is an IOException, so the ticket checks above also start
            // this backoff.
            subtitleRetryAt = elapsedMs() + 5_000L
            throw error
        }
    }

    fun progressAccepted() {
        if (!closed) lastAcceptedProgressMs = elapsedMs()
    }

    @Synchronized
    fun start(scope: CoroutineScope) {
        // Starts at most one loop, and none after close.
        if (closed || timer?.isActive == true) return
        timer = scope.launch(Dispatchers.IO) {
            while (isActive && !closed && terminal == null) {
                val current = snapshot
                // Sleeps until the later of the refresh time and the backoff deadline, but at
                // least 100 ms so a past deadline can't spin. Example: refreshAtMs 10_000,
                // nextRetryAt 12_000, now 11_000 gives a 1_000 ms wait.
                delay((maxOf(current.refreshAtMs, nextRetryAt) - elapsedMs()).coerceAtLeast(100L))
                // Scheduled refresh failures are retried on the next tick.
                try {
                    // Errors are swallowed here. Once terminal is set, the loop condition ends the
                    // loop.
                    ensureFresh("scheduled")
                } catch (_: IOException) {
                }
            }
        }
    }

    @Synchronized
    fun close() {
        // closed is set first, so an in-flight refresh fails its next checkOpen and its result is
        // never installed.
        closed = true
        timer?.cancel()
        timer = null
    }

    suspend fun ensureFresh(reason: String = "resume"): Snapshot = mutex.withLock {
        checkOpen()
        val current = snapshot
        val now = elapsedMs()
        // Only the resume reason checks context expiry; an expired context forces a refresh even
        // before refreshAtMs.
        val contextExpired = reason == "resume" && contextExpired(current, now)
        if (now < current.refreshAtMs && !contextExpired && (current.expiresAtMs == null || now < current.expiresAtMs)) {
            return@withLock current
        }
        // During backoff the old snapshot is returned if it has not expired; otherwise usable
        // throws.
        if (now < nextRetryAt) return@withLock usable(current)
        // A scheduled refresh whose context has lapsed is sent as "resume".
        refreshLocked(current, if (contextExpired) "resume" else reason, null, null, false, false)
    }

    suspend fun authenticationFailed(failed: Snapshot, status: Int, error: String?): Snapshot = mutex.withLock {
        checkOpen()
        val current = snapshot
        // Changed credentials mean another refresh already happened; the caller gets the current
        // snapshot to retry with.
        if (!sameCredentials(current, failed)) return@withLock current
        // Only gdrive bundles with a 401, or a 403 carrying one of AUTH_ERRORS, are refreshable.
        // Example: a 403 with a null error throws here without touching any state.
        if (failed.bundle.provider != "gdrive" ||
            (status != 401 && !(status == 403 && error in AUTH_ERRORS))) {
            throw CloudCredentialException("Cloud playback access denied")
        }
        if (elapsedMs() < nextRetryAt) {
            throw CloudCredentialException("Cloud playback authentication refresh is temporarily unavailable")
        }
        // authFailure makes any failed refresh throw instead of returning the old credentials.
        refreshLocked(current, "auth_error", status, error, authFailure = true, subtitleOnly = false)
    }

    private suspend fun refreshLocked(
        before: Snapshot,
        reason: String,
        status: Int?,
        error: String?,
        authFailure: Boolean = false,
        subtitleOnly: Boolean = false
    ): Snapshot {
        // Having no token at all counts as an expired context.
        val localContextExpired = contextExpired(before, elapsedMs()) || before.bundle.playbackContextToken.isNullOrBlank()
        // With no token and no library ids, there is nothing to re-establish access with. The
        // session becomes terminal, except on the subtitle path, which only throws.
        if (localContextExpired && libraryViewId == null && librarySectionId == null) {
            val message = "Playback access expired; reopen this title to check access"
            if (subtitleOnly) throw CloudCredentialException("Subtitle access expired; reopen this title")
            val failure = CloudCredentialException(message)
            terminal = failure
            throw failure
        }
        // The request carries either the context token or the library ids, never both. The section
        // id is sent only when there is no view id.
        val request = CloudDirectRefreshRequest(
            playbackContextToken = if (localContextExpired) null else before.bundle.playbackContextToken,
            credentialGeneration = before.bundle.credentialGeneration,
            reason = reason,
            upstreamStatus = status,
            upstreamError = error,
            libraryViewId = if (localContextExpired) libraryViewId else null,
            viewItemId = if (localContextExpired) viewItemId else null,
            librarySectionId = if (localContextExpired && libraryViewId == null) librarySectionId else null
        )
        val result = try {
            // Both attempts share one 20-second timeout, and a timeout is mapped to ServerOffline.
            withTimeout(20_000L) {
                val firstAttempt = refresh(request)
                // A retry happens only when the server rejected a token that was actually sent and
                // library ids exist to replace it.
                val shouldRetryWithCanonicalContext = firstAttempt is Outcome.Err &&
                    firstAttempt.error == CLOUD_CONTEXT_REJECTED &&
                    !request.playbackContextToken.isNullOrBlank() &&
                    (libraryViewId != null || librarySectionId != null)
                if (!shouldRetryWithCanonicalContext) firstAttempt
                else {
                    // Stops before the second call if the session was closed or became terminal
                    // during the first.
                    checkOpen()
                    // Retry once with the library context instead of the rejected token.
                    refresh(request.copy(
                        playbackContextToken = null,
                        libraryViewId = libraryViewId,
                        viewItemId = viewItemId,
                        librarySectionId = librarySectionId.takeIf { libraryViewId == null }
                    ))
                }
            }
        } catch (_: TimeoutCancellationException) {
            Outcome.Err(AppError.ServerOffline)
        } catch (cancelled: CancellationException) {
            // Caller cancellation must win; only the timeout is treated as a failed refresh.
            throw cancelled
        } catch (_: Exception) {
            // Treat every other remote-refresh failure as transient.
            Outcome.Err(AppError.ServerOffline)
        }
        // A result fetched while the session was closed or became terminal is discarded by this
        // throw.
        checkOpen()
        if (result is Outcome.Ok) {
            val next = result.value
            // A bundle that isn't ready, belongs to another part, or points at a changed asset
            // ends the session. A null partId in the response is accepted.
            if (!next.isReady || (next.partId != null && next.partId != partId) || changedAsset(before.bundle, next)) {
                if (subtitleOnly) {
                    throw CloudCredentialException("Subtitle playback file changed")
                }
                val failure = CloudCredentialException("Cloud playback file changed; reopen this title")
                terminal = failure
                throw failure
            }
            // Keeps the previous context token when the response omits one.
            val candidate = next.copy(playbackContextToken = next.playbackContextToken ?: before.bundle.playbackContextToken)
            val built = snapshot(candidate)
            // A bundle whose refresh time is already due, such as one with refreshAfterSec 0, is
            // treated as a failed refresh.
            if (built.refreshAtMs <= elapsedMs()) {
                return failed(before, AppError.ServerOffline, authFailure, subtitleOnly)
            }
            knownUrls.add(candidate.resolvedUrl!!)
            snapshot = built
            // Cleared so context expiry is counted from the new contextAtMs instead of older
            // progress.
            lastAcceptedProgressMs = null
            failures = 0
            nextRetryAt = 0L
            return built
        }
        return failed(before, (result as Outcome.Err).error, authFailure, subtitleOnly)
    }

    // Called when a request made with refreshed credentials still failed. The session is ended
    // only if those credentials are still current.
    fun authenticationRetryFailed(failed: Snapshot) {
        if (sameCredentials(snapshot, failed)) {
            terminal = CloudCredentialException("Cloud playback access denied after credential refresh")
        }
    }

    private fun failed(
        before: Snapshot,
        error: AppError,
        authFailure: Boolean,
        subtitleOnly: Boolean = false
    ): Snapshot {
        // Subtitle failures throw before touching the failure count or backoff.
        if (subtitleOnly) throw CloudCredentialException("Subtitle ticket refresh failed")
        failures += 1
        // Permanent errors end the session at once; any other error does so on the third
        // consecutive failure.
        val permanent = error == AppError.TokenExpired || error == AppError.PermissionDenied ||
            error == AppError.NotFoundOrMissing || error == AppError.Conflict || error == CLOUD_CONTEXT_REJECTED
        if (permanent || failures >= 3) {
            terminal = CloudCredentialException(when (error) {
                AppError.TokenExpired -> "Evnomex login expired; sign in again"
                AppError.PermissionDenied -> "Playback permission was revoked"
                AppError.NotFoundOrMissing -> "Cloud refresh unavailable; reopen using server playback"
                AppError.Conflict -> "Cloud copy unavailable; reopen using server playback"
                else -> "Cloud playback credentials could not be refreshed"
            })
        }
        // Example: a first failure at 100_000 ms sets nextRetryAt to 102_000; later failures wait
        // 5 seconds.
        val delayMs = if (failures == 1) 2_000L else 5_000L
        nextRetryAt = elapsedMs() + delayMs
        // Auth callers always get an exception; other callers get the old snapshot, or the
        // terminal error via usable.
        if (authFailure) throw terminal ?: CloudCredentialException("Cloud playback authentication refresh failed")
        return usable(before)
    }

    private fun usable(value: Snapshot): Snapshot {
        terminal?.let { throw it }
        if (value.expiresAtMs != null && elapsedMs() >= value.expiresAtMs) {
            throw CloudCredentialException("Cloud playback credentials expired")
        }
        return value
    }

    private fun checkOpen() {
        if (closed) throw CloudCredentialException("Playback session closed")
        terminal?.let { throw it }
    }

    // Without contextAtMs the context never expires. Otherwise the deadline is the later of
    // contextAtMs and last progress plus TTL, with a 5-second margin. Example: contextAtMs 60_000,
    // TTL 50_000, progress at 40_000 gives 90_000, so expiry counts from 85_000.
    private fun contextExpired(value: Snapshot, now: Long): Boolean {
        val base = value.contextAtMs ?: return false
        val lastProgressMs = lastAcceptedProgressMs
        val renewed = if (lastProgressMs != null && value.contextTtlMs != null) lastProgressMs + value.contextTtlMs else base
        return now >= maxOf(base, renewed) - 5_000L
    }

    // Durations are taken as differences from the server's own serverTime, so device clock skew
    // doesn't shift them. The refresh delay is the first finite, non-negative refresh hint, else
    // 60 seconds before expiry, else 5 minutes, capped at 30 days. Example: expiry 10 minutes
    // after serverTime with no hints gives a refresh in 540_000 ms.
    private fun snapshot(bundle: CloudDirectUrlResponse): Snapshot {
        val now = elapsedMs()
        val expiresRelative = snapshotRelative(bundle, bundle.expiresAt)
        val refreshDelay = listOfNotNull(bundle.refreshAfterSec, bundle.credentialRefreshAfterSec)
            .firstOrNull { it.isFinite() && it >= 0.0 }?.let { (it * 1000).toLong() }
            ?: expiresRelative?.let { (it - 60_000L).coerceAtLeast(0L) } ?: 300_000L
        val contextRelative = snapshotRelative(bundle, bundle.contextExpiresAt)
        return Snapshot(
            bundle,
            refreshAtMs = now + refreshDelay.coerceAtMost(30L * 24 * 60 * 60 * 1_000),
            expiresAtMs = expiresRelative?.let { now + it },
            contextAtMs = contextRelative?.let { now + it },
            contextTtlMs = contextRelative
        )
    }

    private fun snapshotRelative(bundle: CloudDirectUrlResponse, target: String?): Long? {
        val server = runCatching { Instant.parse(bundle.serverTime) }.getOrNull() ?: return null
        val value = runCatching { Instant.parse(target) }.getOrNull() ?: return null
        // Returns null if either timestamp can't be parsed; a target already in the past becomes
        // 0.
        return (value.toEpochMilli() - server.toEpochMilli()).coerceAtLeast(0L)
    }

    companion object {
        val AUTH_ERRORS = setOf("authError", "invalidCredentials", "ACCESS_TOKEN_EXPIRED", "UNAUTHENTICATED")
        /**
         * Credentials count as the same only when generation, headers and resolved URL all match.
         */
        private fun sameCredentials(a: Snapshot, b: Snapshot) =
            a.bundle.credentialGeneration == b.bundle.credentialGeneration &&
                a.bundle.headers == b.bundle.headers &&
                a.bundle.resolvedUrl == b.bundle.resolvedUrl
        /**
         * With no old asset, nothing counts as changed; if the old bundle has an asset and the new
         * one has none, it always does. Each field is compared only when the old value is known.
         * Example: an old null revision never triggers a change.
         */
        internal fun changedAsset(old: CloudDirectUrlResponse, next: CloudDirectUrlResponse): Boolean {
            val oldAsset = old.asset ?: return false
            val newAsset = next.asset ?: return true
            return (oldAsset.assetId != null && oldAsset.assetId != newAsset.assetId) ||
                (oldAsset.revision != null && oldAsset.revision != newAsset.revision) ||
                (oldAsset.contentLength != null && oldAsset.contentLength != newAsset.contentLength)
        }
    }
}
