// Stand-in for the home media server, for running and testing the client here (not part of the app).
// Per-user state kept in memory: watch progress, the video and live playlists, music playlists (user ones and
// system presets, with item and list order), the sync manifest and the music resume state.
package stubs.server

import kotlinx.serialization.json.JsonObject
import java.time.Instant

class Progress(val itemId: Long, var partId: Long) {
    var positionMs = 0L
    var durationMs: Long? = null
    var completed = false
    var watched = false
    var hidden = false
    var lastPlayedAt: Instant = Instant.now()
    var audioTrack: String? = null
    var subtitleId: Long? = null
    val percent: Double get() = if (completed) 100.0 else durationMs?.takeIf { it > 0 }?.let { positionMs * 100.0 / it } ?: 0.0
    fun json() = obj("metadata_item_id" to itemId, "part_id" to partId, "position_ms" to positionMs, "duration_ms" to durationMs,
        "percent" to percent, "completed" to completed, "watched" to watched)
}

class UserState(private val server: StandInServer) {
    private class VideoEntry(val itemId: Long, val entryType: String, val metadataItemId: Long, val libraryViewId: Long, val viewItemId: Long?)
    private class MusicEntry(val itemId: Long, val trackId: Long)
    private class MusicList(val id: Long, var name: String, val entries: MutableList<MusicEntry> = mutableListOf()) {
        var version = 1L
        var updatedAt: Instant = Instant.now()
        fun touch() { version++; updatedAt = Instant.now() }
    }
    private class Data {
        val progress = LinkedHashMap<Long, Progress>()
        val video = mutableListOf<VideoEntry>()
        var videoRevision = 1L
        var videoUpdatedAt: Instant = Instant.now()
        val live = mutableListOf<Long>()
        var liveRevision = 1L
        val music = LinkedHashMap<Long, MusicList>()
        var order: MutableList<String>? = null // "user:<id>" / "system:<key>"
        var orderRevision = 1L
        var musicState: JsonObject? = null
        val recentTracks = mutableListOf<Long>()
    }
    private val data = HashMap<String, Data>()
    private var nextId = 1L
    private val catalog get() = server.catalog

    private fun of(userId: String) = data.getOrPut(userId) { Data() }
    fun progressOf(userId: String): LinkedHashMap<Long, Progress> = of(userId).progress
    fun forget(userId: String) { data.remove(userId) }

    // ---- system music presets, computed from the catalogue and the user's plays

    private val presets = linkedMapOf("all_tracks" to "모든 노래", "recently_added" to "최근 추가된 노래", "recently_played" to "최근 재생한 노래")

    private fun presetTracks(d: Data, key: String): List<JsonObject> = when (key) {
        "all_tracks" -> catalog.allTracks
        "recently_added" -> catalog.artists.flatMap { it.objs("albums") }.sortedByDescending { it.str("added_at").orEmpty() }.flatMap { it.objs("tracks") }
        "recently_played" -> d.recentTracks.map { catalog.item(it, "track") }
        else -> fail(404, "없는 재생목록입니다.")
    }

    private fun order(d: Data): List<String> {
        val all = presets.keys.map { "system:$it" } + d.music.keys.map { "user:$it" }
        val saved = d.order?.filter { it in all }.orEmpty()
        return saved + all.filter { it !in saved }
    }

    private fun trackItems(tracks: List<Pair<Long, JsonObject>>, manual: Boolean) = tracks.mapIndexed { i, (itemId, t) ->
        obj("item_id" to itemId, *catalog.trackJson(t).toList().toTypedArray(), "position" to i, "manual_added" to manual)
    }

    private fun summary(d: Data, key: String): JsonObject {
        val (type, k) = key.split(':', limit = 2)
        if (type == "system") {
            val tracks = presetTracks(d, k)
            return obj("name" to presets[k], "track_count" to tracks.size, "total_duration_sec" to duration(tracks), "playlist_type" to "system_preset",
                "preset_key" to k, "read_only" to true, "can_edit_name" to false, "can_delete" to false, "can_reorder_tracks" to false,
                "content_version" to revisionOf(tracks).hashCode().toLong(), "creation_source" to "system", "accepts_manual_additions" to false)
        }
        val l = d.music[k.toLong()]!!
        val tracks = l.entries.map { catalog.item(it.trackId) }
        return obj("id" to l.id, "name" to l.name, "track_count" to tracks.size, "total_duration_sec" to duration(tracks),
            "cover_thumb_url" to tracks.firstOrNull()?.let { catalog.parent(it.long("id")!!)?.str("thumb_url") },
            "content_version" to l.version, "updated_at" to l.updatedAt.toString())
    }

    private fun duration(tracks: List<JsonObject>) = tracks.sumOf { t -> catalog.partsOf(t.long("id")!!).firstOrNull()?.durationSec ?: 0.0 }.toLong()
    private fun revisionOf(tracks: List<JsonObject>) = tracks.joinToString(",") { it.long("id").toString() }

    private fun userList(d: Data, id: Long) = d.music[id] ?: fail(404, "재생목록을 찾을 수 없습니다.")

    private fun detail(d: Data, key: String): JsonObject {
        val (type, k) = key.split(':', limit = 2)
        if (type == "system") {
            val tracks = presetTracks(d, k)
            return summary(d, key).minus(setOf("track_count", "total_duration_sec", "cover_thumb_url", "can_edit_name", "can_delete")).let(::JsonObject)
                .plus("tracks" to trackItems(tracks.map { it.long("id")!! to it }, false))
        }
        val l = userList(d, k.toLong())
        return obj("id" to l.id, "name" to l.name, "content_version" to l.version, "updated_at" to l.updatedAt.toString(),
            "tracks" to trackItems(l.entries.map { it.itemId to catalog.item(it.trackId) }, true))
    }

    private fun videoJson(d: Data): JsonObject {
        val movies = mutableListOf<JsonObject>(); val shows = mutableListOf<JsonObject>(); val episodes = mutableListOf<JsonObject>()
        d.video.forEach { e ->
            val item = catalog.items[e.metadataItemId]
            val base = arrayOf("item_id" to e.itemId, "metadata_item_id" to e.metadataItemId, "library_view_id" to e.libraryViewId,
                "view_item_id" to e.viewItemId, "available" to (item != null))
            when (e.entryType) {
                "movie" -> movies += obj(*base, "title" to (item?.str("title") ?: ""), "year" to item?.int("year"), "thumb_url" to item?.str("thumb_url"))
                "episode" -> episodes += obj(*base, *catalog.videoContext(e.metadataItemId).filterKeys {
                    it in setOf("title", "thumb_url", "show_id", "show_title", "season_id", "season_number", "episode_number") }.toList().toTypedArray(),
                    "part_id" to catalog.partsOf(e.metadataItemId).firstOrNull()?.id)
                else -> {
                    val season = if (e.entryType == "season") item else null
                    val show = season?.let { catalog.parent(e.metadataItemId) } ?: item
                    shows += obj(*base, "entry_type" to e.entryType, "show_id" to show?.long("id"), "show_title" to show?.str("title"),
                        "show_thumb_url" to show?.str("thumb_url"), "season_id" to season?.long("id"), "season_title" to season?.str("title"),
                        "season_number" to season?.int("index"))
                }
            }
        }
        return obj("id" to 1, "name" to "내 재생목록", "movies" to movies, "shows" to shows, "episodes" to episodes,
            "planned_movies" to emptyList<Any>(), "updated_at" to d.videoUpdatedAt.toString())
    }

    private fun liveJson(d: Data) = d.live.map { id ->
        val ch = catalog.channels.first { it.long("id") == id }
        obj("item_id" to id, "channel_id" to id, "name" to ch.str("name"), "number" to ch.int("number"), "group_name" to ch.str("group_name"), "logo_url" to ch.str("logo_url"))
    }

    private fun resumeTrack(t: JsonObject): JsonObject {
        val tj = catalog.trackJson(t)
        val album = catalog.parent(t.long("id")!!)!!
        return obj("track_id" to t.long("id"), "track_code" to t.str("track_code"), "title" to t.str("title"), "artist" to tj["artist_title"],
            "album" to tj["album_title"], "artwork_url" to album.str("thumb_url"), "part_id" to tj["part_id"], "library_view_id" to tj["library_view_id"],
            "duration_sec" to tj["duration_sec"])
    }

    /** The tracks and content version the resume state's origin stands for. */
    private fun originTracks(d: Data, s: JsonObject): Pair<List<JsonObject>, Long?> {
        s.long("origin_playlist_id")?.let { d.music[it] }?.let { l -> return l.entries.map { catalog.item(it.trackId) } to l.version }
        s.str("origin_preset_key")?.takeIf { it in presets }?.let { k -> return presetTracks(d, k).let { it to revisionOf(it).hashCode().toLong() } }
        if (s.str("origin_type") in setOf("album", "artist")) s.str("origin_code")?.toLongOrNull()?.let { runCatching { catalog.tracksOf(it) }.getOrNull() }?.let { return it to null }
        return listOf(catalog.item(s.long("track_id")!!, "track")) to null
    }

    fun routes() = with(server) {
        route("GET", "playlists/me") { c -> videoJson(of(c.userId)) }
        route("POST", "playlists/me/items") { c ->
            val d = of(c.userId); val b = c.body
            val type = b.str("entry_type") ?: c.need(b, "entry_type")
            val id = b.long("metadata_item_id") ?: c.need(b, "metadata_item_id")
            val lib = b.long("library_view_id") ?: c.need(b, "library_view_id")
            if (type !in setOf("movie", "show", "season", "episode") || catalog.kinds[id] != type || catalog.itemLibrary[id] != lib)
                fail(400, "재생목록에 넣을 수 없는 항목입니다.")
            if (d.video.any { it.metadataItemId == id && it.entryType == type }) return@route obj("ok" to true, "added" to false, "duplicate" to true)
            d.video += VideoEntry(nextId++, type, id, lib, b.long("view_item_id"))
            d.videoRevision++; d.videoUpdatedAt = Instant.now()
            obj("ok" to true, "added" to true, "duplicate" to false)
        }
        route("DELETE", "playlists/me/items/{itemId}") { c ->
            val d = of(c.userId)
            if (!d.video.removeIf { it.itemId == c.pLong("itemId") }) fail(404, "재생목록 항목이 없습니다.")
            d.videoRevision++; d.videoUpdatedAt = Instant.now()
            obj("ok" to true)
        }
        // Planned movies (wanted but not in the library) are never created by this stand-in, so there is none to remove.
        route("DELETE", "playlists/me/planned-movies/{itemId}") { fail(404, "예정 영화 항목이 없습니다.") }
        route("GET", "playlists/me/live") { c -> liveJson(of(c.userId)) }
        route("POST", "playlists/me/live") { c ->
            val d = of(c.userId)
            val id = c.body.long("channel_id") ?: c.need(c.body, "channel_id")
            if (catalog.channels.none { it.long("id") == id }) fail(404, "채널을 찾을 수 없습니다.")
            if (id !in d.live) { d.live += id; d.liveRevision++ }
            obj("ok" to true)
        }
        route("DELETE", "playlists/me/live/{channelId}") { c ->
            val d = of(c.userId)
            if (!d.live.remove(c.pLong("channelId"))) fail(404, "재생목록에 없는 채널입니다.")
            d.liveRevision++
            obj("ok" to true)
        }
        route("GET", "playlists/me/sync-manifest") { c ->
            val d = of(c.userId)
            val music = order(d).map { key ->
                val s = summary(d, key)
                val tracks = detail(d, key).objs("tracks")
                obj("kind" to "music", "key" to key, "id" to s.long("id"), "preset_key" to s.str("preset_key"), "name" to s.str("name"),
                    "updated_at" to s.str("updated_at"), "revision" to "${s.long("content_version")}:${s.str("name")}", "item_count" to tracks.size,
                    "content_version" to s.long("content_version"))
            }
            obj("video" to obj("kind" to "video", "key" to "video", "id" to 1, "name" to "내 재생목록", "updated_at" to d.videoUpdatedAt.toString(),
                "revision" to d.videoRevision.toString(), "item_count" to d.video.size),
                "music" to music, "music_order_revision" to d.orderRevision.toString(),
                "live" to obj("kind" to "live", "key" to "live", "name" to "실시간 재생목록", "revision" to d.liveRevision.toString(), "item_count" to d.live.size))
        }
        route("GET", "music-playlists") { c -> val d = of(c.userId); order(d).map { summary(d, it) } }
        route("POST", "music-playlists") { c ->
            val d = of(c.userId)
            val name = c.body.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "이름이 필요합니다.")
            val l = MusicList(nextId++, name).also { d.music[it.id] = it }
            summary(d, "user:${l.id}")
        }
        route("PUT", "music-playlists/order") { c ->
            val d = of(c.userId)
            val keys = c.body.objs("items").map { r ->
                val type = r.str("type") ?: c.need(r, "type"); val key = r.str("key") ?: c.need(r, "key")
                if (type == "system" || type == "system_preset") "system:${key.removePrefix("system:")}" else "user:${key.removePrefix("user:")}"
            }
            val all = order(d)
            if (keys.toSet() != all.toSet() || keys.size != all.size) fail(400, "모든 재생목록을 한 번씩 보내야 합니다.")
            d.order = keys.toMutableList(); d.orderRevision++
            obj("ok" to true, "item_count" to keys.size)
        }
        route("GET", "music-playlists/system/{key}") { c ->
            if (c.p("key") !in presets) fail(404, "없는 재생목록입니다.")
            detail(of(c.userId), "system:${c.p("key")}")
        }
        route("GET", "music-playlists/{id}") { c -> val d = of(c.userId); userList(d, c.pLong("id")); detail(d, "user:${c.pLong("id")}") }
        route("PATCH", "music-playlists/{id}") { c ->
            val l = userList(of(c.userId), c.pLong("id"))
            l.name = c.body.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "이름이 필요합니다.")
            l.touch()
            obj("ok" to true)
        }
        route("DELETE", "music-playlists/{id}") { c ->
            val d = of(c.userId)
            d.music.remove(c.pLong("id")) ?: fail(404, "재생목록을 찾을 수 없습니다.")
            d.orderRevision++
            obj("ok" to true)
        }
        route("POST", "music-playlists/{id}/items") { c ->
            val l = userList(of(c.userId), c.pLong("id")); val b = c.body
            val id = b.long("metadata_item_id") ?: c.need(b, "metadata_item_id")
            if (catalog.kinds[id] != (b.str("kind") ?: c.need(b, "kind"))) fail(400, "항목 종류가 맞지 않습니다.")
            val candidates = catalog.tracksOf(id).let { t -> b.int("track_limit")?.let { t.take(it) } ?: t }
            val fresh = candidates.filter { t -> l.entries.none { it.trackId == t.long("id") } }
            fresh.forEach { l.entries += MusicEntry(nextId++, it.long("id")!!) }
            if (fresh.isNotEmpty()) l.touch()
            obj("ok" to true, "requested_count" to candidates.size, "candidate_count" to candidates.size, "matched_count" to candidates.size,
                "added_count" to fresh.size, "duplicate_count" to candidates.size - fresh.size)
        }
        route("PUT", "music-playlists/{id}/items/order") { c ->
            val l = userList(of(c.userId), c.pLong("id"))
            val ids = c.body.longs("item_ids")
            if (ids.sorted() != l.entries.map { it.itemId }.sorted()) fail(400, "모든 항목을 한 번씩 보내야 합니다.")
            val byId = l.entries.associateBy { it.itemId }
            l.entries.clear(); ids.forEach { l.entries += byId.getValue(it) }
            l.touch()
            obj("ok" to true, "item_count" to ids.size)
        }
        route("DELETE", "music-playlists/{id}/items/{itemId}") { c ->
            val l = userList(of(c.userId), c.pLong("id"))
            if (!l.entries.removeIf { it.itemId == c.pLong("itemId") }) fail(404, "재생목록 항목이 없습니다.")
            l.touch()
            obj("ok" to true)
        }
        route("PUT", "music-playback/state") { c ->
            val d = of(c.userId); val b = c.body
            val track = b.long("track_id") ?: c.need(b, "track_id")
            catalog.item(track, "track")
            b.long("position_ms") ?: c.need(b, "position_ms")
            listOf("origin_type", "playback_order", "repeat_mode").forEach { if (b.str(it) == null) c.need(b, it) }
            d.musicState = b
            d.recentTracks.remove(track); d.recentTracks.add(0, track)
            obj("ok" to true)
        }
        route("GET", "music-playback/resume") { c ->
            val d = of(c.userId)
            val s = d.musicState ?: return@route obj("resumable" to false)
            val (tracks, version) = originTracks(d, s)
            obj("resumable" to true, "track" to resumeTrack(catalog.item(s.long("track_id")!!)), "position_ms" to s.long("position_ms"),
                "duration_ms" to s.long("duration_ms"),
                "origin" to obj("type" to s.str("origin_type"), "playlist_id" to s.long("origin_playlist_id"), "preset_key" to s.str("origin_preset_key"),
                    "code" to s.str("origin_code"), "name" to s.str("origin_name"), "position" to s.int("origin_position"), "content_version" to version),
                "playback_order" to s.str("playback_order"), "repeat_mode" to s.str("repeat_mode"), "shuffle_state" to s.o("shuffle_state"),
                "queue" to tracks.map { resumeTrack(it) })
        }
        route("POST", "music-playback/preview-next") { c ->
            val d = of(c.userId); val b = c.body
            val next = b.long("next_track_id") ?: c.need(b, "next_track_id")
            val part = catalog.partsOf(catalog.item(next, "track").long("id")!!).firstOrNull()
            // Stale when the client's playlist version differs from the current one of the playing origin.
            val current = d.musicState?.let { s -> originTracks(d, b.str("origin_preset_key")?.let { JsonObject(s - "origin_playlist_id").plus("origin_preset_key" to it) } ?: s).second }
            val stale = b.long("playlist_content_version") != null && current != null && current != b.long("playlist_content_version")
            val ready = part?.file?.isFile == true
            obj("ok" to true, "preview_allowed" to (ready && !stale), "warmed" to ready, "stale" to stale,
                "status" to if (stale) "stale" else if (ready) "ready" else "missing", "content_version" to current)
        }
    }
}
