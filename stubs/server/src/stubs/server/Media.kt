// Stand-in for the home media server, for running and testing the client here (not part of the app).
// Playback: decisions from the client profile, versions, stream/transcode tickets, and the ticket-checked media URLs
// (/stream with Range, /transcode and /transcode/music and HLS through Debian's ffmpeg, subtitles, images, extras).
package stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** Codecs assumed when the client sends no profile. */
val BASELINE_VIDEO = setOf("h264")
val BASELINE_AUDIO = setOf("aac", "mp3")

/** Maps codec names and MIME types (video/avc, audio/mp4a-latm, ...) to one short name. */
fun normCodec(raw: String): String {
    val s = raw.lowercase().substringAfter('/').removePrefix("x-")
    return when (s) {
        "avc", "h264", "avc1" -> "h264"
        "hevc", "h265", "hvc1", "hev1" -> "hevc"
        "mp4a-latm", "mp4a", "aac" -> "aac"
        "mpeg", "mp3", "mpeg-l3" -> "mp3"
        "ac3", "ac-3" -> "ac3"
        "eac3", "e-ac3", "eac-3" -> "eac3"
        "vnd.on2.vp9", "vp9" -> "vp9"
        "av01", "av1" -> "av1"
        else -> s
    }
}

class Media(private val server: StandInServer) {
    private class Ticket(val userId: String, val resource: String, val expiresAt: Instant)
    private val tickets = ConcurrentHashMap<String, Ticket>()
    private class Context(val userId: String, val partId: Long, val libraryViewId: Long?, val viewItemId: Long?)
    private val contexts = ConcurrentHashMap<String, Context>()
    private class Hls(val dir: File, val partId: Long)
    private val hlsSessions = ConcurrentHashMap<String, Hls>()
    private val cacheDir: File = Files.createTempDirectory("stand-in-server").toFile()
    private val catalog get() = server.catalog

    fun cleanUp() { cacheDir.deleteRecursively() }

    fun issueTicket(userId: String, resource: String): String =
        server.newToken().also { tickets[it] = Ticket(userId, resource, Instant.now().plusSeconds(TICKET_TTL_SEC.toLong())) }

    private fun checkTicket(c: Call, resource: String) {
        val t = tickets[c.q("ticket") ?: fail(403, "티켓이 필요합니다.")] ?: fail(403, "티켓이 올바르지 않습니다.")
        if (Instant.now().isAfter(t.expiresAt)) fail(403, "티켓이 만료되었습니다.")
        if (t.resource != resource) fail(403, "이 파일의 티켓이 아닙니다.")
    }

    private fun checkContext(c: Call, partId: Long) {
        val token = c.q("playback_context_token") ?: return
        val ctx = contexts[token] ?: fail(403, "재생 컨텍스트가 만료되었습니다.")
        if (ctx.partId != partId || ctx.userId != c.userId) fail(403, "재생 컨텍스트가 이 파일과 맞지 않습니다.")
    }

    // ---------------------------------------------------------------- decisions

    private class Profile(val video: Set<String>, val audio: Set<String>, val containers: Set<String>, val maxChannels: Int?,
                          val videoMaxHeight: Map<String, Int>)

    private fun profile(p: JsonObject?): Profile {
        fun names(arr: JsonArray?) = arr.orEmpty().mapNotNull { el ->
            when (el) {
                is JsonPrimitive -> el.contentOrNull
                is JsonObject -> el.str("codec") ?: el.str("name") ?: el.str("mime") ?: el.str("mime_type")
                else -> null
            }
        }.map(::normCodec).toSet()
        val video = names(p?.get("video_codecs") as? JsonArray)
        val audio = names(p?.get("audio_codecs") as? JsonArray) + names(p?.o("software_audio")?.get("codecs") as? JsonArray)
        // VideoCodecCapDto {codec, max_height, ...}: a decoder that stops below the file's height cannot play it.
        val maxHeights = p?.objs("video_codecs").orEmpty().mapNotNull { o -> o.int("max_height")?.let { normCodec(o.str("codec") ?: "") to it } }.toMap()
        return Profile(video.ifEmpty { BASELINE_VIDEO }, audio.ifEmpty { BASELINE_AUDIO },
            p?.strs("containers").orEmpty().map { it.lowercase() }.toSet(), p?.int("max_audio_channels"), maxHeights)
    }

    /** Why [part] cannot be played as it is by [pr] (empty = direct play). */
    private fun reasons(part: Part, pr: Profile, maxHeight: Int?): List<String> = buildList {
        part.videoCodec?.let {
            if (normCodec(it) !in pr.video) add("video_codec_unsupported:$it")
            else if ((pr.videoMaxHeight[normCodec(it)] ?: Int.MAX_VALUE) < (part.height ?: 0)) add("video_resolution_unsupported:${part.height}")
        }
        part.audioCodec?.let { if (normCodec(it) !in pr.audio) add("audio_codec_unsupported:$it") }
        if (pr.maxChannels != null && (part.channels ?: 2) > pr.maxChannels) add("audio_channels_exceed:${part.channels}")
        if (pr.containers.isNotEmpty() && part.container != null && part.container!!.lowercase() !in pr.containers) add("container_unsupported:${part.container}")
        if (maxHeight != null && (part.height ?: 0) > maxHeight) add("height_above_cap:$maxHeight")
    }

    private fun decision(c: Call): JsonObject {
        val b = c.body
        val part = b.long("part_id")?.let { catalog.part(it) }
            ?: b.long("metadata_item_id")?.let { catalog.partsOf(it).firstOrNull() ?: fail(404, "재생할 파일이 없습니다.") }
            ?: fail(422, "part_id 또는 metadata_item_id 가 필요합니다.")
        b.long("metadata_item_id")?.let { if (it != part.itemId) fail(404, "이 항목의 파일이 아닙니다.") }
        val lib = b.long("library_view_id") ?: part.libraryId
        val viewItem = b.long("view_item_id") ?: part.itemId
        if (!part.file.isFile) return obj("decision" to "no_playable_version", "reasons" to listOf("file_missing"),
            "reason_text" to "재생할 수 있는 파일이 없습니다.", "library_view_id" to lib, "view_item_id" to viewItem)
        val clientProfile = b.o("client_profile")
        val pr = profile(clientProfile)
        val contextToken = server.newToken().also { contexts[it] = Context(c.userId, part.id, lib, viewItem) }
        val selected = obj("part_id" to part.id, "duration_sec" to part.durationSec, "resolution" to part.json.str("resolution"),
            "bitrate_bps" to part.json.long("bitrate_bps"), "video_codec" to part.videoCodec, "audio_codec" to part.audioCodec,
            "normalized_resolution_class" to part.json.int("resolution_class"), "container" to part.container)
        val sourceAudio = obj("codec" to part.audioCodec, "bitrate_kbps" to part.bitrateKbps, "channels" to part.channels)
        val common = arrayOf("selected" to selected, "playback_context_token" to contextToken, "library_view_id" to lib, "view_item_id" to viewItem)
        if (part.isMusic) {
            val cap = b.int("music_bitrate_cap_kbps")
            val why = reasons(part, pr, null) + listOfNotNull(if (cap != null && (part.bitrateKbps ?: 0) > cap) "bitrate_above_cap:$cap" else null)
            if (why.isEmpty()) return obj(*common, "decision" to "direct_play", "stream_ticket" to issueTicket(c.userId, "part:${part.id}"),
                "source_audio" to sourceAudio, "music_bitrate_mode" to "original", "client_bitrate_cap_kbps" to cap,
                "playback_info" to obj("kind" to "music", "playback_mode" to "direct_play", "playback_method" to "direct", "source_audio" to sourceAudio))
            val target = minOf(cap ?: 320, 320)
            val out = obj("codec" to "mp3", "bitrate_kbps" to target, "channels" to 2)
            return obj(*common, "decision" to "transcode", "reasons" to why, "reason_text" to why.joinToString(", "),
                "transcode" to obj("mode" to "music", "ticket_endpoint" to "playback/transcode-ticket/${part.id}?mode=music",
                    "stream_endpoint" to "transcode/music/${part.id}", "target_bitrate_kbps" to target),
                "is_transcoding" to true, "transcode_reason" to why.first(), "source_audio" to sourceAudio, "output_audio" to out,
                "music_bitrate_mode" to if (cap != null) "capped" else "original", "client_bitrate_cap_kbps" to cap,
                "playback_info" to obj("kind" to "music", "playback_mode" to "transcode", "playback_method" to "transcode", "is_transcoding" to true,
                    "transcode_reason" to why.first(), "source_audio" to sourceAudio, "output_audio" to out))
        }
        val maxHeight = b.int("max_video_height")
        val why = reasons(part, pr, maxHeight)
        val subLang = clientProfile?.str("subtitle_lang")
        val sub = part.subtitles.firstOrNull { subLang != null && it.str("lang_code") == subLang }
        val subtitle = sub?.let { obj("id" to it.long("id"), "source" to "external", "format" to it.str("format"), "lang_code" to it.str("lang_code"),
            "forced" to it.bool("forced"), "sdh" to it.bool("sdh"), "delivery" to "vtt") }
        val sourceVideo = obj("container" to part.container, "codec" to part.videoCodec, "resolution" to part.json.str("resolution"),
            "resolution_class" to part.json.int("resolution_class"), "bitrate_kbps" to part.bitrateKbps)
        val info = mutableMapOf<String, Any?>("kind" to "video", "source_video" to sourceVideo,
            "subtitle" to sub?.let { obj("language" to it.str("lang_code"), "source" to "external", "delivery" to "vtt") })
        if (why.isEmpty()) {
            info += mapOf("playback_mode" to "direct_play", "playback_method" to "direct_play", "output_video" to sourceVideo.minus("container").let(::JsonObject),
                "audio" to obj("source_codec" to part.audioCodec, "source_channels" to part.channels, "output_codec" to part.audioCodec))
            return obj(*common, "decision" to "direct_play", "stream_ticket" to issueTicket(c.userId, "part:${part.id}"), "subtitle" to subtitle,
                "playback_info" to info, "available_video_heights" to listOfNotNull(part.height))
        }
        val mode = when {
            why.any { it.startsWith("video_") || it.startsWith("height_") } -> "video"
            why.any { it.startsWith("audio_") } -> "audio"
            else -> "remux"
        }
        val outHeight = listOfNotNull(part.height, maxHeight).minOrNull()
        info += mapOf("playback_mode" to "transcode", "playback_method" to "transcode", "is_transcoding" to true, "transcode_reason" to why.first(),
            "output_video" to obj("codec" to if (mode == "video") "h264" else part.videoCodec, "resolution" to outHeight?.let { "${it}p" }),
            "audio" to obj("source_codec" to part.audioCodec, "source_channels" to part.channels, "output_codec" to if (mode == "remux") part.audioCodec else "aac"))
        return obj(*common, "decision" to "transcode", "reasons" to why, "reason_text" to why.joinToString(", "), "subtitle" to subtitle,
            "transcode" to obj("mode" to mode, "ticket_endpoint" to "playback/transcode-ticket/${part.id}?mode=$mode",
                "stream_endpoint" to "transcode/${part.id}", "max_height" to maxHeight, "target_bitrate_kbps" to if (mode == "video") 1500 else null),
            "is_transcoding" to true, "transcode_reason" to why.first(), "playback_info" to info,
            "available_video_heights" to listOfNotNull(part.height))
    }

    // ---------------------------------------------------------------- files

    private fun contentType(f: File) = when (f.extension.lowercase()) {
        "mp4", "m4v" -> "video/mp4"; "mkv" -> "video/x-matroska"; "mp3" -> "audio/mpeg"; "flac" -> "audio/flac"; "m4a" -> "audio/mp4"
        "vtt" -> "text/vtt; charset=utf-8"; "srt" -> "application/x-subrip; charset=utf-8"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
        "m3u8" -> "application/vnd.apple.mpegurl"; "ts" -> "video/mp2t"; else -> "application/octet-stream"
    }

    /** Serves [f] whole or, with a Range header, the asked bytes (206). */
    private fun serveFile(c: Call, f: File): MockResponse {
        if (!f.isFile) fail(404, "파일이 없습니다.")
        val size = f.length()
        val range = c.req.getHeader("Range")
        val r = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        val (start, end) = when {
            r == null -> 0L to size - 1
            r.groupValues[1].isEmpty() -> (size - (r.groupValues[2].toLongOrNull() ?: 0)).coerceAtLeast(0) to size - 1
            else -> r.groupValues[1].toLong() to (r.groupValues[2].toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1))
        }
        if (r != null && (start >= size || start > end)) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(f, "r").use { it.seek(start); it.readFully(bytes) }
        val resp = MockResponse().setHeader("Content-Type", contentType(f)).setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(bytes))
        return if (r != null) resp.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/$size") else resp
    }

    /** Runs ffmpeg once per distinct job; the output is kept in the temp cache. */
    private fun ffmpeg(key: String, ext: String, args: (File) -> List<String>): File {
        val name = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)
        val out = File(cacheDir, "$name.$ext")
        synchronized(this) {
            if (out.isFile) return out
            val tmp = File(cacheDir, "$name.tmp.$ext")
            val proc = ProcessBuilder(listOf("ffmpeg", "-hide_banner", "-loglevel", "error", "-y") + args(tmp)).redirectErrorStream(true).start()
            val log = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) fail(500, "트랜스코딩 실패: $log")
            tmp.renameTo(out)
        }
        return out
    }

    private fun seek(startMs: Long) = if (startMs > 0) listOf("-ss", "%.3f".format(java.util.Locale.ROOT, startMs / 1000.0)) else emptyList()

    private fun videoArgs(part: Part, mode: String, maxHeight: Int?, audioIndex: Int?): List<String> {
        val audioMap = listOf("-map", "0:v:0", "-map", "0:a:${audioIndex ?: 0}?")
        return audioMap + when (mode) {
            "video" -> listOf("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p") +
                (maxHeight?.let { listOf("-vf", "scale=-2:'min($it,ih)'") } ?: emptyList()) + listOf("-c:a", "aac", "-ac", "2", "-b:a", "128k")
            "audio" -> listOf("-c:v", "copy") + (if (part.videoCodec?.let(::normCodec) == "hevc") listOf("-tag:v", "hvc1") else emptyList()) +
                listOf("-c:a", "aac", "-ac", "2", "-b:a", "128k")
            "remux" -> listOf("-c", "copy")
            else -> fail(400, "지원하지 않는 트랜스코딩 모드입니다: $mode")
        }
    }

    /** WebVTT from a .vtt or .srt file, cue times moved back by [offsetMs] (cues that end before it are dropped). */
    private fun vtt(s: Subtitle, offsetMs: Long): String {
        val time = Regex("(?:(\\d+):)?(\\d{1,2}):(\\d{2})[.,](\\d{3})")
        fun ms(t: String) = time.matchEntire(t.trim())!!.groupValues.let { g -> ((g[1].ifEmpty { "0" }.toLong() * 60 + g[2].toLong()) * 60 + g[3].toLong()) * 1000 + g[4].toLong() }
        fun fmt(v: Long) = "%02d:%02d:%02d.%03d".format(v / 3_600_000, v / 60_000 % 60, v / 1000 % 60, v % 1000)
        val out = StringBuilder("WEBVTT\n\n")
        s.file.readText().replace("\r\n", "\n").split(Regex("\n{2,}")).forEach { block ->
            val lines = block.lines()
            val i = lines.indexOfFirst { "-->" in it }
            if (i < 0) return@forEach
            val (a, b) = lines[i].split("-->").map { it.trim().substringBefore(' ') }
            val start = ms(a) - offsetMs
            val end = ms(b) - offsetMs
            if (end <= 0) return@forEach
            out.append(fmt(start.coerceAtLeast(0))).append(" --> ").append(fmt(end)).append('\n')
            lines.drop(i + 1).forEach { out.append(it).append('\n') }
            out.append('\n')
        }
        return out.toString()
    }

    // ---------------------------------------------------------------- routes

    fun routes() = with(server) {
        route("POST", "playback/decision", Auth.ANY) { c -> decision(c) }
        route("POST", "playback/versions", Auth.ANY) { c ->
            val itemId = c.body.long("metadata_item_id") ?: c.body.long("part_id")?.let { catalog.part(it).itemId } ?: fail(422, "metadata_item_id 가 필요합니다.")
            val pr = profile(c.body.o("client_profile"))
            val item = catalog.item(itemId)
            val season = if (catalog.kinds[itemId] == "episode") catalog.parent(itemId) else null
            obj("options" to catalog.partsOf(itemId).map { p ->
                obj("part_id" to p.id, "metadata_item_id" to itemId, "season_number" to season?.int("index"), "season_name" to season?.str("title"),
                    "episode_number" to item.int("episode_number"), "resolution" to p.json.str("resolution"),
                    "resolution_class" to p.json.int("resolution_class"), "resolution_label" to p.height?.let { "${it}p" },
                    "file_size" to p.file.length(), "video_codec" to p.videoCodec, "audio_codec" to p.audioCodec,
                    "playback_method" to if (reasons(p, pr, c.body.int("max_video_height")).isEmpty()) "direct_play" else "transcode")
            })
        }
        route("POST", "stream-ticket/{part_id}", Auth.ANY) { c ->
            val part = catalog.part(c.pLong("part_id"))
            checkContext(c, part.id)
            obj("ticket" to issueTicket(c.userId, "part:${part.id}"), "expires_in" to TICKET_TTL_SEC,
                "library_view_id" to (c.qLong("library_view_id") ?: part.libraryId), "view_item_id" to (c.qLong("view_item_id") ?: part.itemId))
        }
        route("POST", "playback/transcode-ticket/{part_id}", Auth.ANY) { c ->
            val part = catalog.part(c.pLong("part_id"))
            checkContext(c, part.id)
            val mode = c.q("mode") ?: fail(422, "mode 가 필요합니다.")
            if ((mode == "music") != part.isMusic || mode !in setOf("music", "video", "audio", "remux")) fail(400, "이 파일에 맞지 않는 모드입니다: $mode")
            obj("ticket" to issueTicket(c.userId, "transcode:${part.id}"), "expires_in" to TICKET_TTL_SEC, "mode" to mode,
                "stream_endpoint" to if (part.isMusic) "transcode/music/${part.id}" else "transcode/${part.id}",
                "library_view_id" to (c.qLong("library_view_id") ?: part.libraryId), "view_item_id" to (c.qLong("view_item_id") ?: part.itemId))
        }
        route("POST", "playback/preview-part/{part_id}", Auth.ANY) { c ->
            val part = catalog.part(c.pLong("part_id"))
            obj("ok" to true, "preview_allowed" to part.file.isFile, "warmed" to part.file.isFile, "status" to if (part.file.isFile) "ready" else "missing")
        }
        route("POST", "playback/report", Auth.ANY) { c ->
            val b = c.body
            val partId = b.long("part_id") ?: c.need(b, "part_id")
            val kind = b.str("error_kind") ?: "unknown"
            val similar = playbackReports.count { it.long("part_id") == partId && (it.str("error_kind") ?: "unknown") == kind }
            playbackReports += b
            obj("ok" to true, "similar_failures" to similar)
        }
        route("GET", "subtitles/{part_id}", Auth.ANY) { c ->
            val part = catalog.part(c.pLong("part_id"))
            checkContext(c, part.id)
            part.subtitles.map { s ->
                obj("id" to s.long("id"), "media_part_id" to part.id, "source" to "external", "lang_code" to s.str("lang_code"),
                    "forced" to s.bool("forced"), "sdh" to s.bool("sdh"), "format" to s.str("format"), "label" to s.str("label"),
                    "playable" to java.io.File(server.dataDir, s.str("file")!!).isFile)
            }
        }
        route("POST", "transcode/{part_id}/hls", Auth.ANY, locked = false) { c ->
            val part = catalog.part(c.pLong("part_id"))
            checkTicket(c, "transcode:${part.id}")
            val mode = c.q("mode") ?: fail(422, "mode 가 필요합니다.")
            val startMs = c.qLong("start_ms") ?: 0
            val id = newToken(12)
            val dir = File(cacheDir, "hls-$id").apply { mkdirs() }
            val proc = ProcessBuilder(listOf("ffmpeg", "-hide_banner", "-loglevel", "error", "-y") + seek(startMs) + listOf("-i", part.file.path) +
                videoArgs(part, if (mode == "remux") "audio" else mode, c.qLong("max_height")?.toInt(), c.qLong("audio_stream_index")?.toInt()) +
                listOf("-f", "hls", "-hls_time", "6", "-hls_playlist_type", "vod", "-hls_segment_filename", File(dir, "seg%03d.ts").path, File(dir, "index.m3u8").path))
                .redirectErrorStream(true).start()
            val log = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) fail(500, "HLS 생성 실패: $log")
            hlsSessions[id] = Hls(dir, part.id)
            obj("session_id" to id, "playlist" to "transcode/hls/$id/index.m3u8", "segment_sec" to 6, "start_ms" to startMs, "idle_ttl_sec" to 90)
        }
        route("GET", "transcode/hls/{session_id}/{file}", Auth.NONE, locked = false) { c ->
            val hls = hlsSessions[c.p("session_id")] ?: fail(404, "HLS 세션이 없습니다.")
            checkTicket(c, "transcode:${hls.partId}")
            val f = File(hls.dir, c.p("file")).takeIf { it.parentFile == hls.dir } ?: fail(404, "없는 파일입니다.")
            if (f.extension != "m3u8") return@route serveFile(c, f)
            // Segment URIs are relative, so each gets the ticket (a relative URI drops the playlist's query).
            val ticket = java.net.URLEncoder.encode(c.q("ticket")!!, "UTF-8")
            val text = f.readLines().joinToString("\n") { if (it.isNotBlank() && !it.startsWith("#")) "$it?ticket=$ticket" else it }
            MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(text + "\n")
        }
        route("DELETE", "transcode/hls/{session_id}", Auth.NONE) { c ->
            val hls = hlsSessions[c.p("session_id")] ?: fail(404, "HLS 세션이 없습니다.")
            checkTicket(c, "transcode:${hls.partId}")
            hlsSessions.remove(c.p("session_id"))?.dir?.deleteRecursively()
            obj("ok" to true)
        }
        route("GET", "stream/{part_id}", Auth.NONE, locked = false) { c ->
            val part = catalog.part(c.pLong("part_id"))
            checkTicket(c, "part:${part.id}")
            serveFile(c, part.file)
        }
        route("GET", "transcode/music/{part_id}", Auth.NONE, locked = false) { c ->
            val part = catalog.part(c.pLong("part_id"))
            checkTicket(c, "transcode:${part.id}")
            val kbps = (c.qLong("bitrate_kbps") ?: 192).coerceIn(32, 320)
            val startMs = c.qLong("start_ms") ?: 0
            serveFile(c, ffmpeg("music:${part.id}:$kbps:$startMs", "mp3") { out ->
                seek(startMs) + listOf("-i", part.file.path, "-vn", "-c:a", "libmp3lame", "-b:a", "${kbps}k", "-f", "mp3", out.path)
            })
        }
        route("GET", "transcode/{part_id}", Auth.NONE, locked = false) { c ->
            val part = catalog.part(c.pLong("part_id"))
            checkTicket(c, "transcode:${part.id}")
            val mode = c.q("mode") ?: "video"
            val startMs = c.qLong("start_ms") ?: 0
            val maxHeight = c.qLong("max_height")?.toInt()
            val audioIndex = c.qLong("audio_stream_index")?.toInt()
            serveFile(c, ffmpeg("video:${part.id}:$mode:$startMs:$maxHeight:$audioIndex", "mp4") { out ->
                seek(startMs) + listOf("-i", part.file.path) + videoArgs(part, mode, maxHeight, audioIndex) +
                    listOf("-movflags", "+faststart", "-f", "mp4", out.path)
            })
        }
        route("GET", "subtitles/track/{file}", Auth.NONE, locked = false) { c ->
            val s = catalog.subtitles[c.p("file").removeSuffix(".vtt").toLongOrNull() ?: fail(404, "없는 자막입니다.")] ?: fail(404, "없는 자막입니다.")
            checkAnyTicket(c, s.part.id)
            MockResponse().setHeader("Content-Type", "text/vtt; charset=utf-8").setBody(vtt(s, c.qLong("start_ms") ?: 0))
        }
        route("GET", "subtitles/raw/{subtitle_id}", Auth.NONE, locked = false) { c ->
            val s = catalog.subtitles[c.pLong("subtitle_id")] ?: fail(404, "없는 자막입니다.")
            checkAnyTicket(c, s.part.id)
            serveFile(c, s.file)
        }
        route("GET", "extras/{item}/{extra}/video", Auth.NONE, locked = false) { c ->
            checkTicket(c, "extra:${c.p("item")}:${c.p("extra")}")
            val extra = catalog.item(c.pLong("item")).objs("extras").firstOrNull { it.long("id") == c.pLong("extra") } ?: fail(404, "부가 영상이 없습니다.")
            serveFile(c, File(server.dataDir, extra.str("file")!!))
        }
        route("GET", "images/{name}", Auth.NONE, locked = false) { c ->
            serveFile(c, File(File(server.dataDir, "media"), c.p("name")).takeIf { it.parentFile.name == "media" } ?: fail(404, "없는 이미지입니다."))
        }
    }

    /** Subtitles go with either the direct-play or the transcode ticket of their file. */
    private fun checkAnyTicket(c: Call, partId: Long) {
        runCatching { checkTicket(c, "part:$partId") }.onFailure { checkTicket(c, "transcode:$partId") }
    }

    companion object {
        const val TICKET_TTL_SEC = 3600
    }
}
