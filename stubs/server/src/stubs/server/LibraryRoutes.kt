// Stand-in for the home media server, for running and testing the client here (not part of the app).
// Library routes: libraries, movies, shows, seasons, episodes, filter values, people, lyrics, extras, search,
// home sections, continue watching, progress and watch state.
package stubs.server

import kotlinx.serialization.json.JsonObject
import java.time.Instant

internal fun StandInServer.libraryRoutes() {
    val c0 = catalog
    fun libOf(c: Call, type: String): Long {
        val lib = c.pLong("id")
        if (c0.library(lib).str("type") != type) fail(404, "이 라이브러리에는 그런 항목이 없습니다.")
        return lib
    }

    route("GET", "libraries", Auth.ANY) { c0.libraries.map { c0.libraryJson(it) } }
    route("GET", "libraries/{id}/movies", Auth.ANY) { c ->
        val lib = libOf(c, "movie")
        val list = c0.movies.filter { it.long("library_id") == lib && c0.matches(it, c.q("filters").orEmpty(), c.q("filter").orEmpty(), c.q("provider").orEmpty(), c.q("actor_ppkey").orEmpty()) }
        c0.sorted(list, c.q("sort") ?: "title", c.q("sort_dir").orEmpty()).flatMap { c0.movieRows(it) }
    }
    route("GET", "libraries/{id}/movies/{movie_id}", Auth.ANY) { c -> c0.detail(c0.movie(libOf(c, "movie"), c.pLong("movie_id"))) }
    route("GET", "libraries/{id}/shows", Auth.ANY) { c ->
        val lib = libOf(c, "tv")
        val list = c0.shows.filter {
            it.long("library_id") == lib && c0.matches(it, c.q("filters").orEmpty(), c.q("filter").orEmpty(), c.q("provider").orEmpty(), c.q("actor_ppkey").orEmpty())
        }
        c0.sorted(list, c.q("sort") ?: "title", c.q("sort_dir").orEmpty()).map { c0.showSummary(it) }
    }
    route("GET", "libraries/{id}/shows/{show_id}", Auth.ANY) { c -> c0.detail(c0.show(libOf(c, "tv"), c.pLong("show_id"))) }
    route("GET", "libraries/{id}/shows/{sid}/seasons", Auth.ANY) { c ->
        val lib = libOf(c, "tv")
        val ids = listOf(c.pLong("sid")) + c.q("extra_show_ids").orEmpty().split(',').filter { it.isNotBlank() }
            .map { it.trim().toLongOrNull() ?: fail(400, "잘못된 extra_show_ids") }
        ids.distinct().map { c0.show(lib, it) }.flatMap { s -> s.objs("seasons").map { c0.seasonJson(s, it) } }
    }
    route("GET", "libraries/{id}/shows/{sid}/seasons/{seasonId}/episodes", Auth.ANY) { c ->
        val show = c0.show(libOf(c, "tv"), c.pLong("sid"))
        val season = show.objs("seasons").firstOrNull { it.long("id") == c.pLong("seasonId") } ?: fail(404, "시즌을 찾을 수 없습니다.")
        val offset = c.qLong("offset")?.toInt() ?: 0
        val limit = c.qLong("limit")?.toInt() ?: 500
        season.objs("episodes").drop(offset).take(limit).map { c0.episodeJson(show, season, it) }
    }
    route("GET", "libraries/{id}/filter_values", Auth.ANY) { c ->
        c0.library(c.pLong("id"))
        c0.filterValues(c.pLong("id"), c.q("content_type") ?: fail(422, "content_type 이 필요합니다."), c.q("field").orEmpty())
    }
    route("GET", "libraries/{id}/tracks/{track_id}/lyrics", Auth.ANY) { c ->
        val t = c0.item(c.pLong("track_id"), "track").also { if (c0.itemLibrary[c.pLong("track_id")] != c.pLong("id")) fail(404, "곡을 찾을 수 없습니다.") }
        obj("track_id" to t.long("id"), "lyrics" to t.objs("lyrics").map {
            obj("id" to it.long("id"), "format" to it.str("format"), "source" to it.str("source"), "available" to java.io.File(dataDir, it.str("file")!!).exists())
        })
    }
    route("GET", "libraries/{id}/tracks/{track_id}/lyrics/{lyric_id}", Auth.ANY) { c ->
        val t = c0.item(c.pLong("track_id"), "track").also { if (c0.itemLibrary[c.pLong("track_id")] != c.pLong("id")) fail(404, "곡을 찾을 수 없습니다.") }
        val l = t.objs("lyrics").firstOrNull { it.long("id") == c.pLong("lyric_id") } ?: fail(404, "가사를 찾을 수 없습니다.")
        obj("track_id" to t.long("id"), "format" to l.str("format"), "source" to l.str("source"), "data" to java.io.File(dataDir, l.str("file")!!).readText())
    }
    route("GET", "people/tmdb/{tmdb_person_id}", Auth.ANY) { c -> c0.person(c.pLong("tmdb_person_id")) }
    route("GET", "extras/{item}/{extra}/refresh", Auth.ANY) { c ->
        val extra = c0.item(c.pLong("item")).objs("extras").firstOrNull { it.long("id") == c.pLong("extra") } ?: fail(404, "부가 영상을 찾을 수 없습니다.")
        val ticket = media.issueTicket(c.userId, "extra:${c.pLong("item")}:${extra.long("id")}")
        obj("video_url" to "extras/${c.pLong("item")}/${extra.long("id")}/video?ticket=$ticket")
    }

    route("GET", "search", Auth.ANY) { c ->
        val q = c.q("q").orEmpty().trim()
        if (q.isEmpty()) return@route emptyList<JsonObject>()
        val types = c.q("types")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
        val lib = c.qLong("library_id")
        fun wanted(kind: String, libType: String) = types == null || kind in types || libType in types || (kind == "show" && "tv" in types)
        val hits = mutableListOf<Pair<String, JsonObject>>()
        c0.items.entries.sortedBy { it.key }.forEach { (id, item) ->
            val kind = c0.kinds[id]!!
            val libId = c0.itemLibrary[id]!!
            val library = c0.library(libId)
            if (kind !in setOf("movie", "show", "artist", "album", "track") || !wanted(kind, library.str("type")!!)) return@forEach
            if (lib != null && lib != libId) return@forEach
            val title = item.str("title").orEmpty()
            if (!title.contains(q, ignoreCase = true)) return@forEach
            val album = if (kind == "track") c0.parent(id) else if (kind == "album") item else null
            val artist = when (kind) { "track" -> c0.parent(album!!.long("id")!!); "album" -> c0.parent(id); else -> null }
            hits += title to obj("id" to id, "title" to title, "year" to item.int("year"), "thumb_url" to (item.str("thumb_url") ?: album?.str("thumb_url")),
                "metadata_type" to mapOf("movie" to 1, "show" to 2, "artist" to 8, "album" to 9, "track" to 10)[kind],
                "library_id" to libId, "library_view_id" to libId, "view_item_id" to id, "metadata_code" to "$kind-$id",
                "library_name" to library.str("name"), "library_type" to library.str("type"),
                "artist_id" to artist?.long("id"), "album_id" to album?.long("id"), "artist" to artist?.str("title"), "album" to album?.str("title"),
                "part_id" to if (kind == "track") c0.partsOf(id).firstOrNull()?.id else null)
        }
        // Exact matches first, then prefix matches, then the rest; each by title.
        hits.sortedWith(compareBy({ !it.first.equals(q, true) }, { !it.first.startsWith(q, true) }, { it.first.lowercase() }))
            .map { it.second }.take(c.qLong("limit")?.toInt() ?: 50)
    }

    route("GET", "home/sections", Auth.ANY) { c ->
        fun item(id: Long) = c0.videoContext(id).let { ctx ->
            obj("metadata_item_id" to id, *ctx.filterKeys { it in setOf("type", "title", "thumb_url", "poster_url", "library_view_id", "view_item_id",
                "show_id", "show_title", "season_number", "episode_number") }.toList().toTypedArray(),
                "subtitle" to if (ctx["type"] == "movie") c0.item(id).int("year")?.toString() else null)
        }
        val progress = state.progressOf(c.userId)
        val sections = mutableListOf<JsonObject>()
        // Next episodes: for each show, the episode after the last one finished, unless it is already started or finished.
        val next = progress.values.filter { it.completed && c0.kinds[it.itemId] == "episode" }.sortedByDescending { it.lastPlayedAt }
            .mapNotNull { c0.nextEpisode(it.itemId)?.long("id") }.distinct()
            .filter { id -> progress[id]?.let { it.completed || it.positionMs > 0 } != true }
        if (next.isNotEmpty()) sections += obj("id" to 1, "title" to "다음 에피소드", "items" to next.map { item(it) })
        val movies = c0.movies.sortedByDescending { it.str("added_at").orEmpty() }.map { it.long("id")!! }
        if (movies.isNotEmpty()) sections += obj("id" to 2, "title" to "최근 추가된 영화", "items" to movies.take(20).map { item(it) })
        val episodes = c0.shows.flatMap { c0.episodesOf(it) }.sortedByDescending { it.str("added_at").orEmpty() }.map { it.long("id")!! }
        if (episodes.isNotEmpty()) sections += obj("id" to 3, "title" to "최근 추가된 에피소드", "items" to episodes.take(20).map { item(it) })
        val unwatched = movies.filter { id -> progress[id]?.let { it.completed || it.positionMs > 0 } != true }
        if (unwatched.isNotEmpty()) sections += obj("id" to 4, "title" to "아직 보지 않은 영화", "items" to unwatched.take(20).map { item(it) })
        obj("sections" to sections)
    }

    route("GET", "continue-watching", Auth.ANY) { c ->
        val limit = c.qLong("limit")?.toInt() ?: 30
        val items = state.progressOf(c.userId).values
            .filter { !it.hidden && !it.completed && it.positionMs > 0 && c0.kinds[it.itemId] in setOf("movie", "episode") }
            .sortedByDescending { it.lastPlayedAt }.take(limit).map { p ->
                val ctx = c0.videoContext(p.itemId)
                val next = if (ctx["type"] == "episode") c0.nextEpisode(p.itemId) else null
                val nextSeason = next?.let { c0.parent(it.long("id")!!) }
                obj("content_progress_key" to "item:${p.itemId}", "metadata_item_id" to p.itemId, *ctx.toList().toTypedArray(),
                    "subtitle" to if (ctx["type"] == "episode") ctx["show_title"] else null, "part_id" to p.partId,
                    "library_view_name" to c0.library(c0.itemLibrary[p.itemId]!!).str("name"), "position_ms" to p.positionMs,
                    "duration_ms" to p.durationMs, "percent" to p.percent, "last_played_at" to p.lastPlayedAt.toString(),
                    "audio_track" to p.audioTrack, "subtitle_id" to p.subtitleId,
                    "next_episode_hint" to next?.let { obj("episode_id" to it.long("id"), "title" to it.str("title"),
                        "season_number" to nextSeason?.int("index"), "episode_number" to it.int("episode_number")) })
            }
        obj("items" to items)
    }
    route("GET", "playback/progress", Auth.ANY) { c ->
        val ids = c.q("item_ids").orEmpty().split(',').filter { it.isNotBlank() }.map { it.trim().toLongOrNull() ?: fail(400, "잘못된 item_ids") }
        val lib = c.qLong("library_view_id")
        val progress = state.progressOf(c.userId)
        obj("items" to ids.filter { lib == null || c0.itemLibrary[it] == lib }.mapNotNull { progress[it]?.json() })
    }
    route("POST", "playback/progress", Auth.ANY) { c ->
        val b = c.body
        val part = c0.part(b.long("part_id") ?: c.need(b, "part_id"))
        val position = b.long("position_ms") ?: c.need(b, "position_ms")
        val itemId = b.long("metadata_item_id") ?: part.itemId
        if (part.itemId != itemId) fail(404, "이 항목의 파일이 아닙니다.")
        val duration = b.long("duration_ms") ?: part.durationSec?.let { (it * 1000).toLong() }
        val p = state.progressOf(c.userId).getOrPut(itemId) { Progress(itemId, part.id) }
        p.partId = part.id; p.positionMs = position.coerceAtLeast(0); p.durationMs = duration; p.lastPlayedAt = Instant.now(); p.hidden = false
        p.audioTrack = b.str("audio_track") ?: p.audioTrack; p.subtitleId = b.long("subtitle_id") ?: p.subtitleId
        p.completed = b.str("state") in setOf("completed", "ended") || (duration != null && duration > 0 && position >= duration * 0.9)
        if (p.completed) { p.watched = true; p.positionMs = 0 }
        p.json()
    }
    route("PUT", "continue-watching/{metadata_item_id}/watch-state", Auth.ANY) { c ->
        val itemId = c.pLong("metadata_item_id")
        c0.item(itemId)
        val part = c0.part(c.body.long("part_id") ?: c.need(c.body, "part_id"))
        val watched = c.body.bool("watched") ?: c.need(c.body, "watched")
        val progress = state.progressOf(c.userId)
        // Watched marks an item done (a show or season marks each of its episodes); unwatched clears it.
        val targets = when (c0.kinds[itemId]) {
            "show" -> c0.episodesOf(c0.item(itemId)).map { it.long("id")!! }
            "season" -> c0.item(itemId).objs("episodes").map { it.long("id")!! }
            else -> listOf(itemId)
        }
        targets.forEach { id ->
            if (watched) progress.getOrPut(id) { Progress(id, if (id == itemId) part.id else c0.partsOf(id).first().id) }.apply {
                completed = true; this.watched = true; positionMs = 0; lastPlayedAt = Instant.now()
            } else progress.remove(id)
        }
        obj("ok" to true)
    }
    route("DELETE", "continue-watching/{metadata_item_id}", Auth.ANY) { c ->
        val p = state.progressOf(c.userId)[c.pLong("metadata_item_id")] ?: fail(404, "이어보기 항목이 없습니다.")
        p.hidden = true
        obj("ok" to true)
    }
}
