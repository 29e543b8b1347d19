package com.evnomex.client

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evnomex.client.core.audio.AudioPlaybackService
import com.evnomex.client.core.audio.LyricsState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MusicTest {
    /** Signs in, then connects to AudioPlaybackService's session as a device's media controls would. */
    private fun AppDriver.signedInSession(): MediaController {
        signIn()
        waitFor("서버가 구성한 홈")
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, AudioPlaybackService::class.java))).buildAsync()
        waitUntil("the media session to connect") { future.isDone }
        return future.get()
    }

    private fun MediaController.voiceSearch(query: String) = addMediaItem(MediaItem.Builder()
        .setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery(query).build()).build())

    private fun AppDriver.json(path: String, body: String? = null) = Json.parseToJsonElement(api(path, body)).jsonObject

    private fun String.of(o: JsonObject?) = o?.get(this)?.jsonPrimitive?.content

    @Test
    fun voiceSearchPlaysAPlaylistThatTheSessionStepsThroughWithLyricsAndResumeState() {
        AppDriver.start().use { app ->
            val session = app.signedInSession()
            val manager = app.graph.audioPlaybackManager
            fun playing() = manager.state.value.let { it.queueIndex to it.item?.trackId }
            // The resume state the stand-in keeps: track, 1-based playlist position, origin, repeat mode.
            fun resumeState() = app.json("music-playback/resume").let { listOf("track_id".of(it["track"]?.jsonObject),
                "position".of(it["origin"]?.jsonObject), "preset_key".of(it["origin"]?.jsonObject), "repeat_mode".of(it)) }

            // "모든 노래" is the stand-in's all-tracks preset: 3111 (with an LRC lyric), 3112, 3211.
            session.voiceSearch("모든 노래 틀어줘")
            app.waitUntil("the playlist's first track") { playing() == (0 to 3111L) }
            // The 2 s tracks really play here; repeat-one (all -> one) keeps an ended track from moving the queue on.
            manager.cycleRepeat()
            app.waitUntil("its lyrics") { manager.lyrics.value is LyricsState.Ready }
            val lyrics = manager.lyrics.value as LyricsState.Ready
            assertEquals("lrc", lyrics.format)
            assertEquals(listOf("첫 번째 줄", "두 번째 줄"), lyrics.lyrics.lines.map { it.text })
            assertTrue(app.server.requestLog.any { it.endsWith("/libraries/3/tracks/3111/lyrics/1 200") })
            val media = Regex("GET (/api)?/(stream|transcode/music)/4001\\?.*ticket=[^&\\s]+.* 2\\d\\d")
            app.waitUntil("the ticketed media request") { app.server.requestLog.any(media::matches) }

            session.seekToNext()
            app.waitUntil("the next track") { playing() == (1 to 3112L) }
            app.waitUntil("its resume state") { resumeState() == listOf("3112", "2", "all_tracks", "one") }
            app.waitUntil("no lyrics for it") { manager.lyrics.value == LyricsState.None }
            session.seekToPrevious()
            app.waitUntil("the previous track") { playing() == (0 to 3111L) && manager.lyrics.value is LyricsState.Ready }
            app.waitUntil("its resume state") { resumeState() == listOf("3111", "1", "all_tracks", "one") }
            session.release()
        }
    }

    @Test
    fun voiceQueriesPickThePlaylistByNameOrResumePlayback() {
        AppDriver.start().use { app ->
            listOf("Top 100" to 3211, "Top 100 Hits" to 3112).forEach { (name, track) ->
                val id = "id".of(app.json("music-playlists", """{"name":"$name"}"""))
                app.json("music-playlists/$id/items", """{"metadata_item_id":$track,"kind":"track"}""")
            }
            val session = app.signedInSession()
            val manager = app.graph.audioPlaybackManager
            fun playing() = manager.state.value.let { it.item?.trackId to it.isPlaying }

            // Command and number words are normalised ("탑 백" is "top100"); the exact name beats the longer one containing it.
            session.voiceSearch("탑 백 재생해 줘")
            app.waitUntil("Top 100") { playing() == (3211L to true) }
            session.voiceSearch("HITS")
            app.waitUntil("Top 100 Hits") { playing() == (3112L to true) }
            // A bare play command resumes a paused track, and wakes a closed (dormant) one.
            manager.pause()
            app.waitUntil("the pause") { playing() == (3112L to false) }
            session.voiceSearch("재생해줘")
            app.waitUntil("the resume") { playing() == (3112L to true) }
            manager.close()
            app.waitUntil("the dormant state") { manager.isDormant() && manager.state.value.item == null }
            session.voiceSearch("틀어 줘")
            app.waitUntil("the wake") { !manager.isDormant() && playing() == (3112L to true) }
            session.release()
        }
    }
}
