// Stand-in for the home media server, for running and testing the client here (not part of the app).
// The server: okhttp's MockWebServer with a routing Dispatcher, users, sessions and bearer tokens, account routes,
// federation, the /ws/playback WebSocket and the controls that tests use (users, QR pairing ticket, force_stop, remotes).
package stubs.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ServerSocketFactory

class User(val userId: String, val username: String, var password: String, val isAdmin: Boolean, val email: String?,
           val totpSecret: String?, var pin: String?)

class Session(val id: Long, val token: String, val userId: String, val deviceId: String?, val deviceName: String, val appName: String,
              val platform: String?, val createdAt: Instant, var lastSeenAt: Instant, val browseLibraryId: Long? = null,
              val expiresAt: Instant? = null) {
    val isBrowse: Boolean get() = browseLibraryId != null
}

/** What a route needs: nothing, a user session, or a user session or a federation browse token. */
enum class Auth { NONE, USER, ANY }

class Call(val req: RecordedRequest, val url: HttpUrl, val params: Map<String, String>, val session: Session?) {
    fun q(name: String): String? = url.queryParameter(name)
    fun qLong(name: String): Long? = q(name)?.takeIf { it.isNotEmpty() }?.let { it.toLongOrNull() ?: fail(400, "잘못된 값: $name") }
    fun p(name: String): String = params.getValue(name)
    fun pLong(name: String): Long = p(name).toLongOrNull() ?: fail(404, "없는 경로입니다.")
    val userId: String get() = session!!.userId
    val body: JsonObject by lazy {
        val text = req.body.clone().readUtf8()
        if (text.isBlank()) JsonObject(emptyMap()) else runCatching { json.parseToJsonElement(text) as JsonObject }.getOrElse { fail(400, "잘못된 JSON 본문입니다.") }
    }
    fun need(o: JsonObject, key: String): Nothing = fail(422, "필수 값이 없습니다: $key")
}

class StandInServer private constructor(val dataDir: File) : AutoCloseable {
    private val server = MockWebServer()
    val catalog = Catalog(dataDir)
    val serverName: String get() = catalog.serverName
    lateinit var baseUrl: String
        private set

    internal val lock = Any()
    private val random = SecureRandom()
    internal val users = LinkedHashMap<String, User>()
    internal val sessions = ConcurrentHashMap<String, Session>()
    private var nextSessionId = 1L
    private val challenges = HashMap<String, Triple<String, JsonObject, Instant>>() // challenge → (user, login body, expiry)
    private val tvTickets = HashMap<String, Pair<String, Instant>>() // QR pairing ticket → (user, expiry)
    private val remotes = LinkedHashMap<Long, StandInServer>()
    internal val media = Media(this)
    internal val state = UserState(this)

    private class Route(val method: String, val pattern: List<String>, val auth: Auth, val locked: Boolean, val handler: (Call) -> Any)
    private val routes = mutableListOf<Route>()

    /** [locked] routes run one at a time under [lock]; media routes (files, ffmpeg) run unlocked. */
    internal fun route(method: String, path: String, auth: Auth = Auth.USER, locked: Boolean = true, handler: (Call) -> Any) {
        routes += Route(method, path.split('/'), auth, locked, handler)
    }

    init {
        File(dataDir, "users.json").takeIf { it.exists() }?.let { f ->
            (json.parseToJsonElement(f.readText()) as kotlinx.serialization.json.JsonArray).forEach { u ->
                u as JsonObject
                addUser(User(u.str("user_id")!!, u.str("username")!!, u.str("password")!!, u.bool("is_admin") ?: false,
                    u.str("email"), u.str("totp_secret"), u.str("pin")))
            }
        }
        accountRoutes()
        libraryRoutes()
        media.routes()
        state.routes()
    }

    // ---------------------------------------------------------------- controls for tests and the command line

    /** Adds a user; [totpSecret] is base32 (RFC 6238, SHA-1, 30 s, 6 digits). */
    fun createUser(username: String, password: String, totpSecret: String? = null, pin: String? = null, isAdmin: Boolean = false): User =
        synchronized(lock) {
            if (users.values.any { it.username == username }) fail(409, "이미 있는 사용자입니다.")
            User(((users.keys.mapNotNull { it.toLongOrNull() }.maxOrNull() ?: 0) + 1).toString(), username, password, isAdmin, null, totpSecret, pin)
                .also { addUser(it) }
        }

    private fun addUser(u: User) { users[u.userId] = u }

    /** The current TOTP code of [secret], as the user's authenticator app would show it. */
    fun totpCode(secret: String, atMillis: Long = System.currentTimeMillis()): String = totp(secret, atMillis / 30_000)

    /** Issues the one-time TV login ticket the phone app carries to the TV in QR pairing (valid 120 s). */
    fun issueTvLoginTicket(username: String): String = synchronized(lock) {
        val user = users.values.firstOrNull { it.username == username } ?: fail(404, "사용자가 없습니다.")
        newToken(36).also { tvTickets[it] = user.userId to Instant.now().plusSeconds(120) }
    }

    /**
     * Does the phone's part of QR pairing: reads the QR JSON the TV shows ({"version","endpoint","nonce"}) and POSTs
     * {base_url, ticket} to `<endpoint>/pair/<nonce>`. Returns the TV's HTTP status (202 when accepted).
     */
    fun deliverTvPairing(qrJson: String, username: String): Int {
        val qr = json.parseToJsonElement(qrJson) as JsonObject
        val body = obj("base_url" to baseUrl, "ticket" to issueTvLoginTicket(username)).toString()
        val request = Request.Builder().url("${qr.str("endpoint")!!.trimEnd('/')}/pair/${qr.str("nonce")}")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { it.code }
    }

    /** Logs [username] in as a device would and returns the bearer token. */
    fun issueToken(username: String, deviceName: String = "test", deviceId: String? = null): String = synchronized(lock) {
        val user = users.values.firstOrNull { it.username == username } ?: fail(404, "사용자가 없습니다.")
        newSession(user.userId, deviceId, deviceName, "test", null).token
    }

    /** Ends a session as an admin or another device would; its WebSockets close with 4401. */
    fun revokeToken(token: String) { endSession(sessions[token] ?: return) }

    /** Registers [remote] (another instance) as a linked server; returns its federation server id. */
    fun registerRemote(remote: StandInServer): Long = synchronized(lock) {
        ((remotes.keys.maxOrNull() ?: 0) + 1).also { remotes[it] = remote }
    }

    /** Sends `{"type":"force_stop"}` on the open /ws/playback sockets (all, or those playing [partId]); returns how many. */
    fun sendForceStop(message: String = "서버에서 재생을 중지했습니다.", partId: Long? = null): Int {
        val text = obj("type" to "force_stop", "message" to message).toString()
        return sockets.values.filter { partId == null || it.partId == partId }.count { it.ws.send(text) }
    }

    /** Every frame received on /ws/playback, in order. */
    val playbackSocketMessages = CopyOnWriteArrayList<JsonObject>()

    /** Playback failure reports received on POST playback/report. */
    val playbackReports = CopyOnWriteArrayList<JsonObject>()

    /** Every request served, in order, as "METHOD /path?query CODE". */
    val requestLog = CopyOnWriteArrayList<String>()

    override fun close() {
        sockets.values.forEach { it.ws.close(1001, "server closing") }
        server.shutdown()
        media.cleanUp()
    }

    // ---------------------------------------------------------------- tokens, sessions

    internal fun newToken(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    private fun newSession(userId: String, deviceId: String?, deviceName: String, appName: String, platform: String?,
                           browseLibraryId: Long? = null, expiresAt: Instant? = null): Session {
        val now = Instant.now()
        return Session(nextSessionId++, newToken(), userId, deviceId, deviceName, appName, platform, now, now, browseLibraryId, expiresAt)
            .also { sessions[it.token] = it }
    }

    private fun endSession(s: Session) {
        sessions.remove(s.token)
        sockets.values.filter { it.token == s.token }.forEach { it.ws.close(4401, "session ended") }
    }

    private fun sessionOf(req: RecordedRequest): Session? {
        val token = req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim() ?: return null
        val s = sessions[token] ?: return null
        if (s.expiresAt != null && Instant.now().isAfter(s.expiresAt)) { sessions.remove(token); return null }
        s.lastSeenAt = Instant.now()
        return s
    }

    /** The federation browse token: a session on this instance for a linked server's user, limited to browsing and playback. */
    internal fun issueBrowseToken(libraryId: Long, forServer: String): JsonObject = synchronized(lock) {
        catalog.library(libraryId)
        val expires = Instant.now().plusSeconds(3600)
        val s = newSession("federation:$forServer", null, forServer, "federation", null, libraryId, expires)
        obj("token" to s.token, "scope" to "browse", "expires_at" to expires.toString())
    }

    private fun loginResponse(user: User, s: Session) =
        obj("token" to s.token, "user_id" to user.userId, "username" to user.username, "is_admin" to user.isAdmin)

    private fun profile(u: User) = obj("user_id" to u.userId, "username" to u.username, "is_admin" to u.isAdmin, "email" to u.email,
        "totp_enabled" to (u.totpSecret != null), "pin_enabled" to (u.pin != null))

    private fun Call.user(): User = users[userId] ?: fail(401, "세션이 만료되었습니다.")
    private fun Call.device(): Triple<String?, String, String> =
        Triple(req.getHeader("X-Device-Id"), body.str("device_name") ?: need(body, "device_name"), body.str("app_name") ?: need(body, "app_name"))

    private fun checkPin(u: User, pin: String?) {
        if (u.pin == null) fail(400, "PIN이 설정되어 있지 않습니다.")
        if (pin != u.pin) fail(403, "PIN이 올바르지 않습니다.")
    }

    private fun accountRoutes() {
        route("GET", "health", Auth.NONE) { obj("status" to "ok") }
        route("GET", "auth/setup-needed", Auth.NONE) {
            val needed = users.isEmpty()
            obj("setup_needed" to needed, "setup_mode" to if (needed) "setup" else "login")
        }
        route("POST", "auth/login", Auth.NONE) { c ->
            val username = c.body.str("username") ?: c.need(c.body, "username")
            val password = c.body.str("password") ?: c.need(c.body, "password")
            val (deviceId, deviceName, appName) = c.device()
            val user = users.values.firstOrNull { it.username == username && it.password == password }
                ?: fail(401, "아이디 또는 비밀번호가 올바르지 않습니다.")
            if (user.totpSecret != null) {
                val challenge = newToken()
                challenges[challenge] = Triple(user.userId, c.body, Instant.now().plusSeconds(300))
                obj("require_totp" to true, "challenge_token" to challenge, "user_id" to user.userId, "username" to user.username)
            } else loginResponse(user, newSession(user.userId, deviceId, deviceName, appName, c.req.getHeader("X-Client-Platform")))
        }
        route("POST", "auth/login/totp", Auth.NONE) { c ->
            val challenge = c.body.str("challenge_token") ?: c.need(c.body, "challenge_token")
            val code = c.body.str("code") ?: c.need(c.body, "code")
            val (userId, login, expires) = challenges[challenge]?.takeIf { Instant.now().isBefore(it.third) }
                ?: fail(401, "인증 요청이 만료되었습니다. 다시 로그인하세요.")
            val user = users[userId] ?: fail(401, "사용자가 없습니다.")
            val step = System.currentTimeMillis() / 30_000
            if ((-1L..1L).none { totp(user.totpSecret!!, step + it) == code.trim() }) fail(401, "인증 코드가 올바르지 않습니다.")
            challenges.remove(challenge)
            loginResponse(user, newSession(userId, c.req.getHeader("X-Device-Id"), login.str("device_name") ?: "device",
                login.str("app_name") ?: "app", c.req.getHeader("X-Client-Platform")))
        }
        route("POST", "auth/tv-login/redeem", Auth.NONE) { c ->
            val ticket = c.body.str("ticket") ?: c.need(c.body, "ticket")
            val (deviceId, deviceName, appName) = c.device()
            val (userId, expires) = tvTickets.remove(ticket) ?: fail(400, "TV 로그인 티켓이 올바르지 않습니다.")
            if (Instant.now().isAfter(expires)) fail(400, "TV 로그인 티켓이 만료되었습니다.")
            val user = users[userId] ?: fail(400, "사용자가 없습니다.")
            loginResponse(user, newSession(userId, deviceId, deviceName, appName, c.req.getHeader("X-Client-Platform")))
        }
        route("GET", "auth/me") { c -> profile(c.user()) }
        route("GET", "auth/sessions") { c ->
            obj("sessions" to sessions.values.filter { it.userId == c.userId }.sortedBy { it.id }.map {
                obj("id" to it.id, "device_id" to it.deviceId, "device_name" to it.deviceName, "app_name" to it.appName,
                    "platform" to it.platform, "created_at" to it.createdAt.toString(), "last_seen_at" to it.lastSeenAt.toString(),
                    "current" to (it.token == c.session!!.token))
            })
        }
        route("DELETE", "auth/sessions/current") { c -> endSession(c.session!!); obj("ok" to true) }
        route("DELETE", "auth/sessions/{session_id}") { c ->
            val id = c.pLong("session_id")
            endSession(sessions.values.firstOrNull { it.id == id && it.userId == c.userId } ?: fail(404, "세션을 찾을 수 없습니다."))
            obj("ok" to true)
        }
        route("PUT", "users/me/pin") { c ->
            val pin = c.body.str("pin") ?: c.need(c.body, "pin")
            if (!pin.matches(Regex("\\d{4,8}"))) fail(400, "PIN은 4~8자리 숫자여야 합니다.")
            if (pin != c.body.str("confirm_pin")) fail(400, "PIN 확인이 일치하지 않습니다.")
            c.user().pin = pin
            obj("ok" to true)
        }
        route("POST", "users/me/pin/verify") { c -> checkPin(c.user(), c.body.str("pin")); obj("ok" to true) }
        route("DELETE", "users/me/pin") { c -> val u = c.user(); checkPin(u, c.body.str("pin")); u.pin = null; obj("ok" to true) }
        route("POST", "users/me/delete") { c ->
            val u = c.user()
            if (u.pin != null) checkPin(u, c.body.str("pin"))
            users.remove(u.userId)
            sessions.values.filter { it.userId == u.userId }.forEach { endSession(it) }
            state.forget(u.userId)
            obj("ok" to true)
        }
        route("GET", "server/capabilities", Auth.ANY) {
            val features = listOf("stream_ticket", "playback_decision", "transcode_hls", "video_transcode", "audio_transcode", "remux",
                "websocket_playback", "playback_progress", "playback_report", "continue_watching", "continue_watching_remove", "markers",
                "subtitles", "subtitle_raw").associateWith { true }
            fun access(on: Boolean) = obj("available" to on, "accessible" to on, "enabled" to on, "source_count" to if (on) 1 else 0)
            obj("server_name" to serverName, "version" to catalog.root.str("version"), "features" to features,
                "feature_access" to obj("live" to access(catalog.channels.isNotEmpty()), "music" to access(catalog.artists.isNotEmpty()),
                    "video" to access(catalog.movies.isNotEmpty() || catalog.shows.isNotEmpty())),
                "ticket_ttl_sec" to Media.TICKET_TTL_SEC)
        }
        route("GET", "languages/display", Auth.ANY) {
            obj("languages" to mapOf("ko" to "한국어", "en" to "영어", "ja" to "일본어", "zh" to "중국어"))
        }
        route("GET", "libraries/federated") {
            val local = obj("server_name" to serverName, "remote" to false, "reachable" to true,
                "libraries" to catalog.libraries.map { catalog.libraryJson(it).plus("federated_id" to "local:${it.long("id")}") })
            obj("servers" to listOf(local) + remotes.map { (n, r) ->
                obj("server_name" to r.serverName, "base_url" to r.baseUrl, "remote" to true, "reachable" to true,
                    "libraries" to r.catalog.libraries.map { r.catalog.libraryJson(it).plus("federated_id" to "r$n:${it.long("id")}", "remote" to true) })
            })
        }
        route("POST", "federation/servers/{server_id}/browse-token") { c ->
            val remote = remotes[c.pLong("server_id")] ?: fail(404, "연결된 서버를 찾을 수 없습니다.")
            remote.issueBrowseToken(c.qLong("library_id") ?: fail(422, "library_id 가 필요합니다."), serverName)
        }
    }

    // ---------------------------------------------------------------- dispatching

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            handle(request).also { requestLog += "${request.method} ${request.path} ${it.status.split(' ').getOrNull(1)}" }

        private fun handle(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            var segs = url.pathSegments.filter { it.isNotEmpty() }
            if (segs.firstOrNull() == "api") segs = segs.drop(1)
            return try {
                if (segs == listOf("ws", "playback")) return webSocket(request)
                val method = request.method ?: "GET"
                var pathMatched = false
                for (r in routes) {
                    val params = match(r.pattern, segs) ?: continue
                    pathMatched = true
                    if (r.method != method) continue
                    val run = {
                        val session = sessionOf(request)
                        if (r.auth != Auth.NONE && session == null) fail(401, "로그인이 필요합니다.")
                        if (r.auth == Auth.USER && session!!.isBrowse) fail(403, "이 토큰으로는 쓸 수 없는 기능입니다.")
                        when (val result = r.handler(Call(request, url, params, session))) {
                            is MockResponse -> result
                            else -> MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(toJson(result).toString())
                        }
                    }
                    return if (r.locked) synchronized(lock) { run() } else run()
                }
                fail(if (pathMatched) 405 else 404, if (pathMatched) "허용되지 않는 메서드입니다." else "없는 경로입니다.")
            } catch (e: HttpError) {
                MockResponse().setResponseCode(e.code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(obj("detail" to e.detail).toString())
            } catch (e: Exception) {
                Logger.getLogger("stand-in").log(Level.WARNING, "request failed: ${request.path}", e)
                MockResponse().setResponseCode(500).setHeader("Content-Type", "application/json; charset=utf-8").setBody(obj("detail" to (e.message ?: e.toString())).toString())
            }
        }
    }

    private fun match(pattern: List<String>, segs: List<String>): Map<String, String>? {
        if (pattern.size != segs.size) return null
        val params = HashMap<String, String>()
        for (i in pattern.indices) {
            val p = pattern[i]
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = segs[i]
            else if (p != segs[i]) return null
        }
        return params
    }

    // ---------------------------------------------------------------- /ws/playback

    private class Socket(val ws: WebSocket, val token: String, val userId: String) {
        @Volatile var partId: Long? = null
    }
    private val sockets = ConcurrentHashMap<WebSocket, Socket>()

    private fun webSocket(request: RecordedRequest): MockResponse {
        val session = sessionOf(request) ?: fail(401, "로그인이 필요합니다.")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (sessions[session.token] == null) webSocket.close(4401, "session ended")
                else sockets[webSocket] = Socket(webSocket, session.token, session.userId)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
                playbackSocketMessages += msg
                val socket = sockets[webSocket] ?: return
                when (msg["type"]?.jsonPrimitive?.contentOrNull) {
                    "start", "progress", "state" -> socket.partId = msg.long("part_id")
                    "stop" -> socket.partId = null
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
        })
    }

    companion object {
        /** Starts an instance serving [dataDir] on 127.0.0.1 ([port] 0 = any free port). */
        fun start(dataDir: File, port: Int = 0): StandInServer {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            val s = StandInServer(dataDir.absoluteFile)
            s.server.dispatcher = s.dispatcher
            s.server.serverSocketFactory = PlainHttpSockets
            s.server.start(InetAddress.getByName("127.0.0.1"), port)
            s.baseUrl = "http://127.0.0.1:${s.server.port}"
            return s
        }

        /** RFC 6238 TOTP (HMAC-SHA1, 6 digits) of a base32 secret at time step [step]. */
        fun totp(secret: String, step: Long): String {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            var buffer = 0; var bits = 0
            val key = java.io.ByteArrayOutputStream()
            secret.uppercase().filter { it in alphabet }.forEach { ch ->
                buffer = (buffer shl 5) or alphabet.indexOf(ch); bits += 5
                if (bits >= 8) { key.write((buffer shr (bits - 8)) and 0xff); bits -= 8 }
            }
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val o = h.last().toInt() and 0xf
            val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            return (bin % 1_000_000).toString().padStart(6, '0')
        }
    }
}

/**
 * The port's server sockets. A connection whose first byte opens a TLS handshake record (0x16) is closed at once, as a
 * plain-HTTP server's port closes it, so a client that tries https:// first fails fast and goes on to http://.
 */
private object PlainHttpSockets : ServerSocketFactory() {
    override fun createServerSocket() = object : ServerSocket() {
        override fun accept(): Socket = object : Socket() {
            val input: InputStream by lazy {
                PushbackInputStream(super.getInputStream()).apply { read().let { if (it == 0x16) close() else if (it >= 0) unread(it) } }
            }
            override fun getInputStream() = input
        }.also { implAccept(it) }
    }
    override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
    override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
    override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = throw UnsupportedOperationException()
}
