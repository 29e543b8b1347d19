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
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MusicTest {
    @Test
    fun voiceSearchPlaysAPlaylistThatTheSessionStepsThroughWithLyricsAndResumeState() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor("서버가 구성한 홈")
            val token = SessionToken(app.app, ComponentName(app.app, AudioPlaybackService::class.java))
            val future = MediaController.Builder(app.app, token).buildAsync()
            app.waitUntil("the media session to connect") { future.isDone }
            val session = future.get()
            val manager = app.graph.audioPlaybackManager
            fun playing() = manager.state.value.let { it.queueIndex to it.item?.trackId }
            val http = OkHttpClient()
            val auth = "Bearer ${app.server.issueToken("admin")}"
            fun saved() = http.newCall(Request.Builder().url("${app.server.baseUrl}/api/music-playback/resume").header("Authorization", auth).build())
                .execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
            fun String.of(o: JsonObject?) = o?.get(this)?.jsonPrimitive?.content
            // The resume state the stand-in keeps: track, 1-based playlist position, origin, repeat mode.
            fun resumeState() = saved().let { listOf("track_id".of(it["track"]?.jsonObject), "position".of(it["origin"]?.jsonObject),
                "preset_key".of(it["origin"]?.jsonObject), "repeat_mode".of(it)) }

            // "모든 노래" is the stand-in's all-tracks preset: 3111 (with an LRC lyric), 3112, 3211.
            session.addMediaItem(MediaItem.Builder().setRequestMetadata(
                MediaItem.RequestMetadata.Builder().setSearchQuery("모든 노래 틀어줘").build()).build())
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
}
