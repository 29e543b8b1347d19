package com.evnomex.client

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailTest {
    /** A few frames for a version dialog's focus to settle (its first-focus request runs 60 ms after it opens). */
    private fun AppDriver.afterDialogFocus() = repeat(5) { idle() }

    @Test
    fun movieDetailResumesShowsBadgesTogglesWatchedAndPlaylistAndPlaysAPickedVersion() {
        // The first file is FHD HDR10, so the decided file's badges show.
        AppDriver.start { it.item("movies", 101).getJSONArray("parts").getJSONObject(0).put("resolution_class", 1080).put("hdr_format", "HDR10") }.use { app ->
            app.api("playback/progress", """{"part_id":1001,"metadata_item_id":101,"position_ms":120000,"duration_ms":7200000}""")
            app.openLibrary("영화", "3개")
            app.click("첫 번째 시험 영화")
            app.waitUntil("resume and badges") { app.has("이어보기") && app.has("FHD") && app.has("HDR") }

            app.click("시청 완료로 표시")
            app.waitFor("시청 완료 취소")
            assertTrue(app.api("playback/progress?item_ids=101").contains("\"completed\":true"))
            app.click("시청 완료 취소")
            app.waitFor("시청 완료로 표시")
            assertEquals("""{"items":[]}""", app.api("playback/progress?item_ids=101"))

            app.click("재생목록 추가")
            app.waitFor("재생목록 삭제")
            assertTrue(app.api("playlists/me").contains("\"metadata_item_id\":101"))
            app.click("재생목록 삭제")
            app.waitFor("재생목록 추가")
            assertFalse(app.api("playlists/me").contains("\"metadata_item_id\":101"))

            // A long press on Play offers the versions; the picked one plays.
            app.hold(KEYCODE_DPAD_CENTER, 2)
            app.waitUntil("the first version focused") { app.focused().any { "H264" in it } }
            app.afterDialogFocus()
            app.press(KEYCODE_DPAD_DOWN)
            app.waitUntil("the second version focused") { app.focused().any { "HEVC" in it } }
            app.afterDialogFocus()
            app.press(KEYCODE_DPAD_CENTER)
            app.waitUntil("the HEVC file's ticket") { app.server.requestLog.any { it.startsWith("POST /playback/transcode-ticket/1002?") } }
        }
    }

    @Test
    fun aWatchedToggleThatTheServerMissesKeepsItsStateAndSaysSo() {
        AppDriver.start().use { app ->
            app.openLibrary("영화", "3개")
            app.click("첫 번째 시험 영화")
            app.waitFor("시청 완료로 표시")
            app.server.close()
            app.click("시청 완료로 표시")
            app.waitFor("시청 상태를 바꾸지 못했습니다.")
            assertFalse(app.has("시청 완료 취소"))
        }
    }

    /** Season 2 of 시험 드라마 gets episodes 2..25: more than 20 offer the jump keypad. */
    private fun addEpisodes(catalog: JSONObject) {
        val episodes = catalog.item("shows", 201).getJSONArray("seasons").getJSONObject(1).getJSONArray("episodes")
        for (n in 2..25) {
            val part = JSONObject().put("part_id", 7100 + n).put("file", "media/sample_h264_aac.mp4").put("duration_sec", 2.0)
            episodes.put(JSONObject().put("id", 7000 + n).put("episode_number", n).put("title", "회차 $n").put("parts", JSONArray().put(part)))
        }
    }

    @Test
    fun seasonListJumpsToAnEpisodeAndItsActionsReachTheServer() {
        AppDriver.start(::addEpisodes).use { app ->
            app.openLibrary("TV 프로그램", "2개")
            app.click("시험 드라마")
            app.click("시즌 2")
            app.waitUntil("the season's first episode focused") { "1.  새 시즌" in app.focused() }
            app.click("회차 바로 이동")
            app.waitFor("해당 시즌의 에피소드 번호를 입력하세요.")
            app.click("2")
            app.click("1")
            app.click("이동")
            app.waitUntil("episode 21 focused") { "21.  회차 21" in app.focused() }

            // A long press opens the episode's actions.
            app.hold(KEYCODE_DPAD_CENTER, 2)
            app.waitUntil("the first action focused") { "시청한 것으로 표시" in app.focused() }
            app.afterDialogFocus()
            app.press(KEYCODE_DPAD_CENTER)
            app.waitFor("시청한 것으로 표시했습니다.")
            assertTrue(app.api("playback/progress?item_ids=7021").contains("\"completed\":true"))
            app.hold(KEYCODE_DPAD_CENTER, 2)
            app.waitUntil("the first action focused") { "시청하지 않은 것으로 표시" in app.focused() }
            app.afterDialogFocus()
            app.press(KEYCODE_DPAD_DOWN)
            app.waitUntil("the second action focused") { "+ 재생목록에 추가" in app.focused() }
            app.afterDialogFocus()
            app.press(KEYCODE_DPAD_CENTER)
            app.waitFor("재생목록에 추가했습니다.")
            assertTrue(app.api("playlists/me").contains("\"metadata_item_id\":7021"))
        }
    }

    @Test
    fun aShowRemembersItsSeasonAndEachSeasonItsEpisode() {
        AppDriver.start().use { app ->
            app.openLibrary("TV 프로그램", "2개")
            app.click("시험 드라마")
            app.waitUntil("season 1 focused") { app.focusedTitle() == "시즌 1" }
            app.click("시즌 1")
            app.waitUntil("episode 1 focused") { "1.  시작" in app.focused() }
            assertFalse("two episodes get no jump keypad", app.has("회차 바로 이동"))
            app.press(KEYCODE_DPAD_DOWN)
            app.waitUntil("episode 2 focused") { "2.  전개" in app.focused() }
            app.click("시즌 2")
            app.waitFor("1.  새 시즌")
            app.press(KEYCODE_BACK)
            app.waitUntil("season 2 focused") { app.focusedTitle() == "시즌 2" }
            app.click("시즌 1")
            app.waitUntil("episode 2 focused again") { "2.  전개" in app.focused() }
        }
    }

    @Test
    fun castOpensAPersonWithLibraryCreditsAndAnExtraPlaysInTheTrailerOverlay() {
        AppDriver.start().use { app ->
            app.openLibrary("영화", "3개")
            app.click("첫 번째 시험 영화")
            app.click("예고편")
            app.waitFor("닫기")
            assertTrue(app.server.requestLog.contains("GET /extras/101/1/refresh 200"))
            app.waitUntil("the trailer's video requested") { app.server.requestLog.any { it.startsWith("GET /extras/101/1/video?ticket=") } }
            app.press(KEYCODE_BACK)
            app.waitUntil("the overlay closed") { !app.has("닫기") }

            app.click("김하늘")
            app.waitFor("라이브러리 출연작")
            assertTrue(app.has("시험용 배우입니다.") && app.has("Mini Series · 2025 · MC"))
            app.click("가족 여행 · 2019 · 엄마")
            app.waitFor("H.264 시험 영화.")
        }
    }
}
