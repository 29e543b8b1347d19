// Stand-in for the home media server, for running and testing the client here (not part of the app).
// The library catalogue read from <data>/catalog.json: lookups, filtering, sorting and the wire shapes of its items.
package stubs.server

import kotlinx.serialization.json.JsonObject
import java.io.File

class Part(val json: JsonObject, val itemId: Long, val libraryId: Long, val kind: String, val dataDir: File) {
    val id: Long = json.long("part_id")!!
    val file: File = File(dataDir, json.str("file")!!)
    val videoCodec: String? get() = json.str("video_codec")
    val audioCodec: String? get() = json.str("audio_codec")
    val container: String? get() = json.str("container")
    val height: Int? get() = json.int("height")
    val channels: Int? get() = json.int("audio_channels")
    val durationSec: Double? get() = json.dbl("duration_sec")
    val bitrateKbps: Int? get() = json.long("bitrate_bps")?.let { (it / 1000).toInt() }
    val subtitles: List<JsonObject> get() = json.objs("subtitles")
    val isMusic: Boolean get() = kind == "track"

    /** The per-file fields shared by MovieRow, MoviePart, Episode and PlaybackSource. */
    fun fields(): Map<String, Any?> = mapOf(
        "part_id" to id, "duration_sec" to durationSec, "resolution" to json.str("resolution"),
        "resolution_class" to json.int("resolution_class"), "normalized_resolution_class" to json.int("resolution_class"),
        "bitrate_bps" to json.long("bitrate_bps"), "video_codec" to videoCodec, "audio_codec" to audioCodec,
        "audio_channels" to channels, "audio_client_compatible" to (normCodec(audioCodec ?: "") in BASELINE_AUDIO),
        "hdr_format" to json.str("hdr_format"), "file_size" to file.length(),
    )
}

class Subtitle(val json: JsonObject, val part: Part) {
    val id: Long = json.long("id")!!
    val file: File = File(part.dataDir, json.str("file")!!)
    val format: String get() = json.str("format") ?: file.extension
}

class Catalog(val dataDir: File) {
    val root: JsonObject = json.parseToJsonElement(File(dataDir, "catalog.json").readText()).let { it as JsonObject }
    val serverName: String = root.str("server_name") ?: "Stand-in"
    val libraries = root.objs("libraries")
    val people = root.objs("people").associateBy { it.long("tmdb_person_id")!! }
    val movies = root.objs("movies")
    val shows = root.objs("shows")
    val artists = root.objs("artists")
    val channels = root.objs("channels")

    /** Every metadata item by id (movie, show, season, episode, artist, album, track) with its kind. */
    val items = HashMap<Long, JsonObject>()
    val kinds = HashMap<Long, String>()
    val parents = HashMap<Long, Long>() // season → show, episode → season, album → artist, track → album
    val itemLibrary = HashMap<Long, Long>()
    val parts = LinkedHashMap<Long, Part>()
    val subtitles = HashMap<Long, Subtitle>()

    init {
        fun add(item: JsonObject, kind: String, lib: Long, parent: Long?) {
            val id = item.long("id")!!
            items[id] = item; kinds[id] = kind; itemLibrary[id] = lib
            if (parent != null) parents[id] = parent
        }
        fun addPart(p: JsonObject, itemId: Long, lib: Long, kind: String) {
            val part = Part(p, itemId, lib, kind, dataDir)
            parts[part.id] = part
            part.subtitles.forEach { val s = Subtitle(it, part); subtitles[s.id] = s }
        }
        movies.forEach { m -> val lib = m.long("library_id")!!; add(m, "movie", lib, null); m.objs("parts").forEach { addPart(it, m.long("id")!!, lib, "movie") } }
        shows.forEach { s ->
            val lib = s.long("library_id")!!
            add(s, "show", lib, null)
            s.objs("seasons").forEach { se ->
                add(se, "season", lib, s.long("id"))
                se.objs("episodes").forEach { e -> add(e, "episode", lib, se.long("id")); e.objs("parts").forEach { addPart(it, e.long("id")!!, lib, "episode") } }
            }
        }
        artists.forEach { a ->
            val lib = a.long("library_id")!!
            add(a, "artist", lib, null)
            a.objs("albums").forEach { al ->
                add(al, "album", lib, a.long("id"))
                al.objs("tracks").forEach { t -> add(t, "track", lib, al.long("id")); t.o("part")?.let { addPart(it, t.long("id")!!, lib, "track") } }
            }
        }
    }

    fun library(id: Long): JsonObject = libraries.firstOrNull { it.long("id") == id } ?: fail(404, "라이브러리를 찾을 수 없습니다.")
    fun part(id: Long): Part = parts[id] ?: fail(404, "파일을 찾을 수 없습니다.")
    fun item(id: Long, kind: String? = null): JsonObject =
        items[id]?.takeIf { kind == null || kinds[id] == kind } ?: fail(404, "항목을 찾을 수 없습니다.")
    fun partsOf(itemId: Long): List<Part> = parts.values.filter { it.itemId == itemId }
    fun parent(id: Long): JsonObject? = parents[id]?.let { items[it] }
    fun movie(lib: Long, id: Long) = item(id, "movie").also { if (itemLibrary[id] != lib) fail(404, "항목을 찾을 수 없습니다.") }
    fun show(lib: Long, id: Long) = item(id, "show").also { if (itemLibrary[id] != lib) fail(404, "항목을 찾을 수 없습니다.") }
    fun episodesOf(show: JsonObject): List<JsonObject> = show.objs("seasons").flatMap { it.objs("episodes") }
    fun tracksOf(id: Long): List<JsonObject> = when (kinds[id]) {
        "track" -> listOf(items[id]!!)
        "album" -> items[id]!!.objs("tracks")
        "artist" -> items[id]!!.objs("albums").flatMap { it.objs("tracks") }
        else -> fail(404, "음악 항목을 찾을 수 없습니다.")
    }
    val allTracks: List<JsonObject> get() = artists.flatMap { a -> a.objs("albums").flatMap { it.objs("tracks") } }

    // ---- filtering and sorting (movies and shows) ----

    /** The values an item offers to each filter field. */
    fun attrs(item: JsonObject): Map<String, Set<String>> {
        val id = item.long("id")!!
        val itemParts = if (kinds[id] == "show") episodesOf(item).flatMap { partsOf(it.long("id")!!) } else partsOf(id)
        return mapOf(
            "genre" to item.strs("genres").toSet(),
            "studio" to item.strs("studios").toSet(),
            "year" to setOfNotNull(item.int("year")?.toString()),
            "content_rating" to setOfNotNull(item.str("content_rating_label")),
            "audio_lang" to itemParts.flatMap { it.json.strs("audio_langs") }.toSet(),
            "subtitle_lang" to itemParts.flatMap { p -> p.subtitles.mapNotNull { it.str("lang_code") } }.toSet(),
            "dub" to itemParts.flatMap { it.json.strs("dub_langs") }.toSet(),
        )
    }

    /** `filters` is the client's JSON object key → selected values: values of one key are OR-ed, keys AND-ed. */
    fun matches(item: JsonObject, filters: String, filter: String, provider: String, actor: String): Boolean {
        if (provider.isNotBlank() && provider !in item.strs("providers")) return false
        if (filter.isNotBlank() && !item.str("title").orEmpty().contains(filter, ignoreCase = true)) return false
        if (actor.isNotBlank()) {
            val credits = (item.objs("cast") + item.objs("crew")).mapNotNull { it.long("tmdb_person_id") }
            if (credits.none { it.toString() == actor || people[it]?.str("name") == actor }) return false
        }
        if (filters.isBlank()) return true
        val selected = runCatching { json.parseToJsonElement(filters) as JsonObject }.getOrElse { fail(400, "잘못된 필터입니다.") }
        val attrs = attrs(item)
        return selected.keys.all { key ->
            val wanted = selected.strs(key)
            if (wanted.isEmpty()) true
            else if (key == "rating") wanted.any { w ->
                val (src, op, n) = w.split(':').let { if (it.size == 3) it else fail(400, "잘못된 평점 필터입니다.") }
                val v = item.o("rating")?.dbl(src)
                op == "gte" && v != null && v >= (n.toDoubleOrNull() ?: fail(400, "잘못된 평점 필터입니다."))
            }
            else wanted.any { it in (attrs[key] ?: emptySet()) }
        }
    }

    fun sorted(list: List<JsonObject>, sort: String, sortDir: String): List<JsonObject> {
        val byTitle = compareBy<JsonObject> { (it.str("sort_title") ?: it.str("title")).orEmpty().lowercase() }
        val key: Comparator<JsonObject> = when (sort) {
            "", "title" -> byTitle
            "year" -> compareBy<JsonObject> { it.int("year") ?: 0 }
            "released_at" -> compareBy { it.str("released_at").orEmpty() }
            "rating" -> compareBy { it.o("rating")?.dbl("tmdb") ?: 0.0 }
            "added" -> compareBy { it.str("added_at").orEmpty() }
            "latest_episode" -> compareBy { s -> episodesOf(s).maxOfOrNull { it.str("added_at").orEmpty() } ?: s.str("added_at").orEmpty() }
            else -> fail(400, "지원하지 않는 정렬입니다: $sort")
        }
        val desc = when (sortDir) { "asc" -> false; "desc" -> true; "" -> sort !in setOf("", "title"); else -> fail(400, "잘못된 정렬 방향입니다.") }
        return list.sortedWith(if (desc) key.reversed().then(byTitle) else key.then(byTitle))
    }

    fun filterValues(lib: Long, contentType: String, field: String): JsonObject {
        val list = when (contentType) { "movie" -> movies; "tv" -> shows; else -> fail(400, "content_type 은 movie 또는 tv 여야 합니다.") }
            .filter { it.long("library_id") == lib }
        val labels = linkedMapOf("genre" to "장르", "year" to "연도", "studio" to "스튜디오", "content_rating" to "관람 등급",
            "rating" to "평점", "audio_lang" to "오디오 언어", "subtitle_lang" to "자막 언어")
        val all = list.map { attrs(it) }
        val fields = labels.filterKeys { field.isBlank() || it == field }.map { (key, label) ->
            if (key == "rating") obj("key" to key, "label" to label,
                "rating_sources" to listOf(obj("value" to "tmdb", "label" to "TMDB", "scale" to 10)))
            else obj("key" to key, "label" to label, "values" to all.flatMap { it[key].orEmpty() }.toSortedSet().toList().let { v -> if (key == "year") v.reversed() else v })
        }
        return obj("fields" to fields)
    }

    // ---- wire shapes ----

    fun libraryJson(l: JsonObject) = obj("id" to l.long("id"), "name" to l.str("name"), "type" to l.str("type"),
        "season_display_mode" to l.str("season_display_mode"))

    fun movieRows(m: JsonObject): List<JsonObject> {
        val id = m.long("id")!!
        val base = obj("id" to id, "title" to m.str("title"), "sort_title" to m.str("sort_title"), "year" to m.int("year"),
            "tmdb_id" to m.int("tmdb_id"), "thumb_url" to m.str("thumb_url"), "art_url" to m.str("art_url"), "summary" to m.str("summary"),
            "added_at" to m.str("added_at"), "content_rating" to m.int("content_rating"), "library_view_id" to m.long("library_id"),
            "view_item_id" to id)
        return partsOf(id).map { base.plus(*it.fields().filterKeys { k -> k != "file_size" }.toList().toTypedArray()) }
    }

    private fun sections(item: JsonObject): List<JsonObject> {
        val id = item.long("id")!!
        val credits = item.objs("cast").map { it to it.str("character") } + item.objs("crew").map { it to it.str("job") }
        val out = mutableListOf<JsonObject>()
        if (credits.isNotEmpty()) out += obj("key" to "cast", "label" to "출연/제작", "presentation" to "person_row", "items" to credits.map { (c, role) ->
            val pid = c.long("tmdb_person_id")!!
            // A show's cast opens the actor's other shows (the lists take actor_ppkey); a movie's opens the person,
            // unless the credit names its action.
            obj("id" to "person:$pid", "title" to (people[pid]?.str("name") ?: "?"), "subtitle" to role, "image_kind" to "person",
                "action" to obj("type" to (c.str("action") ?: if (kinds[id] == "show") "actor_ppkey" else "open_person"), "value" to pid.toString()))
        })
        item.str("tagline")?.let { out += obj("key" to "tagline", "label" to "한 줄 소개", "presentation" to "text_card", "items" to listOf(obj("title" to it))) }
        if (item.objs("extras").isNotEmpty()) out += obj("key" to "extras", "label" to "부가 영상", "presentation" to "video_row",
            "items" to item.objs("extras").map { e ->
                obj("id" to "extra:$id:${e.long("id")}", "title" to e.str("title"), "image_url" to item.str("art_url"), "image_kind" to "still",
                    "action" to obj("type" to "play_preview", "refresh_url" to "extras/$id/${e.long("id")}/refresh"))
            })
        if (item.strs("providers").isNotEmpty()) out += obj("key" to "providers", "label" to "제공처", "presentation" to "tag_row",
            "items" to item.strs("providers").map { obj("id" to "provider:$it", "title" to it, "action" to obj("type" to "filter", "value" to it)) })
        return out
    }

    fun detail(item: JsonObject): JsonObject {
        val id = item.long("id")!!
        val isShow = kinds[id] == "show"
        val itemParts = partsOf(id)
        return obj("title" to item.str("title"), "summary" to item.str("summary"), "thumb_url" to item.str("thumb_url"),
            "art_url" to item.str("art_url"), "year" to item.int("year"), "tagline" to item.str("tagline"),
            "duration_sec" to itemParts.firstOrNull()?.durationSec, "content_rating_label" to item.str("content_rating_label"),
            "genres" to item.strs("genres"), "metadata_sections" to sections(item), "library_view_id" to item.long("library_id"),
            "view_item_id" to id, "parts" to itemParts.mapIndexed { i, p ->
                obj("part_index" to i, *p.fields().filterKeys { it !in setOf("audio_client_compatible", "file_size") }.toList().toTypedArray())
            },
            "episode_sort_order" to if (isShow) "oldest_first" else null)
    }

    fun showSummary(s: JsonObject): JsonObject {
        val id = s.long("id")!!
        return obj("id" to id, "title" to s.str("title"), "sort_title" to s.str("sort_title"), "year" to s.int("year"),
            "thumb_url" to s.str("thumb_url"), "summary" to s.str("summary"), "tagline" to s.str("tagline"),
            "metadata_code" to "show-$id", "show_ids" to listOf(id), "added_at" to s.str("added_at"),
            "episode_count" to episodesOf(s).size, "season_count" to s.objs("seasons").size,
            "library_view_id" to s.long("library_id"), "view_item_id" to id)
    }

    fun seasonJson(show: JsonObject, se: JsonObject) = obj("id" to se.long("id"), "title" to se.str("title"), "index_" to se.int("index"),
        "thumb_url" to (se.str("thumb_url") ?: show.str("thumb_url")), "episode_count" to se.objs("episodes").size,
        "guid" to "stand-in://season/${se.long("id")}")

    fun episodeJson(show: JsonObject, se: JsonObject, e: JsonObject): JsonObject {
        val id = e.long("id")!!
        val part = partsOf(id).firstOrNull()
        return obj("id" to id, "title" to e.str("title"), "episode_number" to e.int("episode_number"), "season_number" to se.int("index"),
            "released_at" to e.str("released_at"), "thumb_url" to (e.str("thumb_url") ?: show.str("thumb_url")), "summary" to e.str("summary"),
            "subtitle_info" to part?.subtitles?.map { obj("lang" to it.str("lang_code"), "forced" to it.bool("forced"), "sdh" to it.bool("sdh")) },
            "markers" to e.objs("markers").mapIndexed { i, m -> m.plus("sort_order" to i) }, "show_content_rating" to show.int("content_rating"),
            "library_view_id" to show.long("library_id"), "view_item_id" to id).plus(*(part?.fields()?.toList() ?: emptyList()).toTypedArray())
    }

    fun person(id: Long): JsonObject {
        val p = people[id] ?: fail(404, "인물을 찾을 수 없습니다.")
        val credits = (movies + shows).mapNotNull { m ->
            val roles = m.objs("cast").filter { it.long("tmdb_person_id") == id }.mapNotNull { it.str("character") } +
                m.objs("crew").filter { it.long("tmdb_person_id") == id }.mapNotNull { it.str("job") }
            if (roles.isEmpty()) null
            else obj("metadata_item_id" to m.long("id"), "library_view_id" to m.long("library_id"), "library_id" to m.long("library_id"),
                "title" to m.str("title"), "metadata_type" to if (kinds[m.long("id")] == "show") 2 else 1, "year" to m.int("year"), "role_labels" to roles)
        }
        return obj("person" to obj("name" to p.str("name")),
            "tmdb" to obj("name" to p.str("name"), "known_for_department" to p.str("known_for_department"), "biography" to p.str("biography")),
            "local_credits" to credits)
    }

    /** Title, show and season context of a movie or episode, for continue watching, home and playlists. */
    fun videoContext(itemId: Long): Map<String, Any?> {
        val item = item(itemId)
        if (kinds[itemId] != "episode") return mapOf("type" to "movie", "title" to item.str("title"), "thumb_url" to item.str("thumb_url"),
            "poster_url" to item.str("thumb_url"), "library_view_id" to itemLibrary[itemId], "view_item_id" to itemId)
        val season = parent(itemId)!!
        val show = parent(season.long("id")!!)!!
        return mapOf("type" to "episode", "title" to item.str("title"), "thumb_url" to (item.str("thumb_url") ?: show.str("thumb_url")),
            "poster_url" to show.str("thumb_url"), "library_view_id" to itemLibrary[itemId], "view_item_id" to itemId,
            "show_id" to show.long("id"), "show_title" to show.str("title"), "show_thumb_url" to show.str("thumb_url"),
            "season_id" to season.long("id"), "season_number" to season.int("index"), "season_title" to season.str("title"),
            "episode_number" to item.int("episode_number"))
    }

    /** The episode after [episodeId] in its show (next in season, else first of the next season). */
    fun nextEpisode(episodeId: Long): JsonObject? {
        val show = parent(parents[episodeId] ?: return null) ?: return null
        val all = episodesOf(show)
        return all.getOrNull(all.indexOfFirst { it.long("id") == episodeId } + 1)
    }

    fun trackJson(t: JsonObject): Map<String, Any?> {
        val album = parent(t.long("id")!!)!!
        val artist = parent(album.long("id")!!)!!
        val part = partsOf(t.long("id")!!).firstOrNull()
        return mapOf("metadata_item_id" to t.long("id"), "library_view_id" to artist.long("library_id"), "track_code" to t.str("track_code"),
            "title" to t.str("title"), "track_number" to t.int("track_number"), "album_id" to album.long("id"), "album_title" to album.str("title"),
            "album_thumb_url" to album.str("thumb_url"), "artist_title" to artist.str("title"), "part_id" to part?.id,
            "duration_sec" to part?.durationSec)
    }
}
