/*
 * Keeps one WebSocket link to the server's playback endpoint for the current part and sends it a
 * start message, the newest progress or state sample, and a stop on close. start builds the start
 * message and request, then connectLocked opens a socket; its listener calls scheduleReconnect on
 * failure or close, which waits a backoff delay, may refresh base URL and token through
 * refreshTarget, and connects again. Mutable state is guarded by the instance monitor, and every
 * callback compares its socket with ws so events from replaced sockets are ignored. close clears
 * all session state and stops reconnecting.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.logging.AppLogger
import com.evnomex.client.core.network.PlaybackTarget
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Best-effort playback progress link over a WebSocket, reconnecting with backoff while active.
 */
class PlaybackWsReporter(
    private val deviceId: String,
    private val deviceName: String,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * followSslRedirects(false) keeps redirects from switching between http and https, and the 20
     * second ping makes OkHttp fail the socket when pongs stop, which then triggers a reconnect.
     */
    private val client =
        OkHttpClient
            .Builder()
            .followSslRedirects(false)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    /**
     * SupervisorJob keeps one failed reconnect coroutine from cancelling the scope that later
     * reconnects run in.
     */
    private val reconnectScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var ws: WebSocket? = null
    /**
     * Written in listener callbacks without the lock, so it is volatile; report sends right away
     * only while this is true and otherwise leaves the sample queued for the next open.
     */
    @Volatile private var opened = false
    /**
     * The start message and the newest sample are resent in that order each time a socket opens,
     * so the server always sees start before progress.
     */
    private var pendingStart: String? = null
    private var latestReport: String? = null
    private var currentPartId: Long = 0
    private var currentClientSessionId: String? = null
    private var currentMediaKind: String? = null
    private var currentPlaybackContextToken: String? = null

    @Synchronized
    fun updatePlaybackContext(
        partId: Long,
        token: String?,
    ) {
        // Updates for another part are dropped; after close currentPartId is 0, so every update
        // with a positive partId is ignored until the next start.
        if (currentPartId != partId || token.isNullOrBlank()) return
        currentPlaybackContextToken = token
        pendingStart = replaceContext(token, pendingStart)
        latestReport = replaceContext(token, latestReport)
    }

    // Rewrites the token inside a queued message; keeps the message unchanged if it can't be parsed.
    private fun replaceContext(
        token: String,
        value: String?,
    ): String? =
        value?.let {
            // Adds or overwrites playback_context_token at the top level of the queued JSON
            // object; a non-object or unparsable message is returned as is.
            runCatching {
                JsonObject(
                    json.parseToJsonElement(it).jsonObject
                        .toMutableMap()
                        .apply { put("playback_context_token", JsonPrimitive(token)) },
                ).toString()
            }.getOrDefault(it)
        }

    /** Invoked when the server sends a `force_stop` message. */
    @Volatile var onForceStop: ((String?) -> Unit)? = null

    private var request: Request? = null
    /**
     * Called with true when the server rejected auth; it returns a new base URL and token, or null
     * when none is available.
     */
    private var refreshTarget: (suspend (Boolean) -> PlaybackTarget?)? = null
    /**
     * Index into RECONNECT_DELAYS_MS; reset to 0 by start and by each successful open.
     */
    private var reconnectAttempt = 0
    private var reconnectJob: Job? = null
    /**
     * False after close, which makes pending reconnects and late callbacks do nothing.
     */
    private var active: Boolean = false

    /** Opens the link and sends a `start`, replayed on every reconnect. */
    @Synchronized
    fun start(
        base: String,
        token: String,
        partId: Long,
        metadataItemId: Long?,
        title: String?,
        decisionMode: String?,
        platform: String,
        durationMs: Long?,
        clientSessionId: String? = null,
        playbackContextToken: String? = null,
        libraryViewId: Long? = null,
        viewItemId: Long? = null,
        mediaKind: String? = null,
        positionMs: Long? = null,
        refreshTarget: (suspend (Boolean) -> PlaybackTarget?)? = null,
    ) {
        // Ends any previous session first, sending its stop if the link was open; it must run
        // before the fields below are set because close resets them.
        close(sendStop = true)
        currentPartId = partId
        currentPlaybackContextToken = playbackContextToken
        currentClientSessionId = clientSessionId
        currentMediaKind = mediaKind
        pendingStart =
            message("start") {
                put("part_id", partId)
                metadataItemId?.let { put("metadata_item_id", it) }
                title?.let { put("title", it) }
                decisionMode?.let { put("decision", it) }
                put("state", "playing")
                put("platform", platform)
                put("player", "exo")
                put("device_id", deviceId)
                put("device_name", deviceName)
                durationMs?.let { put("duration_ms", it) }
                clientSessionId?.let { put("client_session_id", it) }
                playbackContextToken?.let { put("playback_context_token", it) }
                libraryViewId?.let { put("library_view_id", it) }
                viewItemId?.let { put("view_item_id", it) }
                mediaKind?.let { put("media_kind", it) }
                positionMs?.let { put("position_ms", it) }
            }
        val url = playbackWsUrl(base)
        request =
            Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("X-Device-Id", deviceId)
                .build()
        this.refreshTarget = refreshTarget
        active = true
        reconnectAttempt = 0
        // Runs while the lock is still held, so no callback can see a half-built session.
        connectLocked()
    }

    @Synchronized
    private fun connectLocked() {
        // Cancels any pending reconnect so only one socket attempt is in flight.
        if (!active) return
        val currentRequest = request ?: return
        reconnectJob?.cancel()
        reconnectJob = null
        ws =
            client.newWebSocket(
                currentRequest,
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        // A socket that was replaced before it opened is closed at once with code
                        // 1000.
                        if (ws !== webSocket) {
                            webSocket.close(1000, null)
                            return
                        }
                        synchronized(this@PlaybackWsReporter) {
                            // Rechecked under the lock because close or a reconnect may have run
                            // since the first check.
                            if (!active || ws !== webSocket) return
                            opened = true
                            reconnectAttempt = 0
                            pendingStart?.let { webSocket.send(it) }
                            latestReport?.let { webSocket.send(it) }
                        }
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        // Failures of sockets that are no longer current are ignored.
                        if (ws !== webSocket) return
                        opened = false
                        AppLogger.w(
                            "PlaybackWs",
                            "ws failure; http=${response?.code ?: "none"}, cause=${t.javaClass.simpleName}: ${t.message}",
                        )
                        // HTTP 401 or 403 on the upgrade marks the reconnect as auth-rejected so
                        // refreshTarget can fetch a new token.
                        scheduleReconnect(webSocket, response?.code in setOf(401, 403))
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        text: String,
                    ) {
                        if (ws !== webSocket) return
                        // Text that is not a JSON object is dropped without logging.
                        val payload =
                            try {
                                json.parseToJsonElement(text).jsonObject
                            } catch (_: Throwable) {
                                return
                            }
                        // force_stop is the only message type acted on; the callback runs on
                        // OkHttp's thread, outside the lock, and gets null when message is absent.
                        if (payload["type"]?.jsonPrimitive?.contentOrNull == "force_stop") {
                            onForceStop?.invoke(
                                payload["message"]?.jsonPrimitive?.contentOrNull,
                            )
                        }
                    }

                    override fun onClosing(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        // Replies with the server's code to finish the close handshake; onClosed
                        // follows.
                        webSocket.close(code, null)
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        if (ws !== webSocket) return
                        opened = false
                        if (code != 1000) AppLogger.w("PlaybackWs", "ws closed; code=$code reason=$reason")
                        // Even a normal 1000 close reconnects while active; only code 4401 counts
                        // as auth rejection.
                        scheduleReconnect(webSocket, code == 4401)
                    }
                },
            )
    }

    @Synchronized
    private fun scheduleReconnect(failedSocket: WebSocket, authRejected: Boolean = false) {
        // Only the current socket may trigger a reconnect, and only when no reconnect job is
        // already running.
        if (!active || ws !== failedSocket || reconnectJob?.isActive == true) return
        opened = false
        // For example, attempts 0, 1 and 2 wait 1000, 2000 and 5000 ms, and attempt 7 is capped at
        // 30000 ms.
        val delayMs = reconnectDelayMs(reconnectAttempt)
        reconnectAttempt += 1
        reconnectJob =
            reconnectScope.launch {
                delay(delayMs)
                // refreshTarget is read under the lock but called outside it, since it suspends
                // and may take long.
                val resolve = synchronized(this@PlaybackWsReporter) {
                    if (!active || ws !== failedSocket) return@launch
                    refreshTarget
                }
                val target = resolve?.let {
                    try {
                        it(authRejected)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                }
                synchronized(this@PlaybackWsReporter) {
                    if (!active || ws !== failedSocket) return@launch
                    // A resolver that gave no target schedules another attempt with the next
                    // longer delay; the job reference is cleared first, because this job is still
                    // active and the guard in scheduleReconnect would otherwise return.
                    if (resolve != null && target == null) {
                        reconnectJob = null
                        scheduleReconnect(failedSocket)
                    } else {
                        target?.let {
                            val url = playbackWsUrl(it.baseUrl)
                            // header replaces the existing Authorization value instead of adding a
                            // second one; other headers are kept.
                            request = request?.newBuilder()?.url(url)?.header("Authorization", "Bearer ${it.token}")?.build()
                        }
                        ws = null
                        connectLocked()
                    }
                }
            }
    }

    /** Latest playhead; replaces the previous sample so we never queue progress. */
    @Synchronized
    fun report(
        positionMs: Long,
        durationMs: Long?,
        state: String,
    ) {
        // Without a started session (partId 0 after close) nothing is stored or sent.
        if (currentPartId <= 0L) return
        val partId = currentPartId
        val report =
            message(if (state == "playing") "progress" else "state") {
                put("part_id", partId)
                put("state", state)
                put("position_ms", positionMs)
                currentPlaybackContextToken?.let { put("playback_context_token", it) }
                durationMs?.let { put("duration_ms", it) }
                currentClientSessionId?.let { put("client_session_id", it) }
                currentMediaKind?.let { put("media_kind", it) }
            }
        // Stored even when sent, so a reconnect resends the newest position and never a backlog.
        latestReport = report
        if (opened) ws?.send(report)
    }

    @Synchronized
    fun close(sendStop: Boolean = true) {
        active = false
        reconnectJob?.cancel()
        reconnectJob = null
        val socket = ws
        // A stop is sent only over an open link for a real part, and carries just part_id and
        // client_session_id.
        if (socket != null && opened && sendStop && currentPartId > 0) {
            socket.send(
                message("stop") {
                    put("part_id", currentPartId)
                    currentClientSessionId?.let { put("client_session_id", it) }
                },
            )
        }
        socket?.close(1000, null)
        // Clearing ws makes any later callbacks from the closed socket fail their identity checks.
        ws = null
        opened = false
        request = null
        refreshTarget = null
        pendingStart = null
        latestReport = null
        currentPartId = 0
        currentClientSessionId = null
        currentMediaKind = null
        currentPlaybackContextToken = null
    }

    /**
     * Puts type first, then the fields added by body, and returns compact JSON text.
     */
    private fun message(
        type: String,
        body: JsonObjectBuilder.() -> Unit,
    ): String =
        kotlinx.serialization.json
            .buildJsonObject {
                put("type", JsonPrimitive(type))
                body()
            }.toString()

    /**
     * Internal so the URL and backoff helpers can be used without an instance.
     */
    internal companion object {
        /** Backoff per consecutive failed attempt; the last value repeats. */
        val RECONNECT_DELAYS_MS = longArrayOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L)

        /** `https://host/` → `wss://host/ws/playback`, `http://host` → `ws://host/ws/playback`. */
        fun playbackWsUrl(base: String): String =
            base.trimEnd('/')
                .replaceFirst("https://", "wss://")
                .replaceFirst("http://", "ws://") + "/ws/playback"

        /** Delay before reconnect attempt [attempt] (0-based), capped at the last table entry. */
        fun reconnectDelayMs(attempt: Int): Long =
            RECONNECT_DELAYS_MS[attempt.coerceIn(0, RECONNECT_DELAYS_MS.lastIndex)]
    }
}
