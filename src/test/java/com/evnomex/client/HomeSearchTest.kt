package com.evnomex.client

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class HomeSearchTest {
    private val home = "서버가 구성한 홈"

    @Test
    fun homeShowsContinueWatchingAndServerSectionsPlaysOneAndOpensAnother() {
        AppDriver.start().use { app ->
            // Half of the first movie watched, as another device would have reported it.
            app.api("playback/progress", """{"part_id":1001,"position_ms":1000,"duration_ms":2000}""")
            app.signIn()
            app.waitFor("이어보기")
            assertTrue(app.has("최근 추가된 영화"))
            fun continueWatchingLoads() = app.server.requestLog.count { it == "GET /continue-watching?limit=20 200" }
            assertEquals(1, continueWatchingLoads())

            // The continue-watching tile takes the focus from the sidebar and resumes where it was left.
            app.focus(KeyEvent.KEYCODE_DPAD_RIGHT, "첫 번째 시험 영화")
            app.press(KeyEvent.KEYCODE_DPAD_CENTER)
            app.waitUntil("the movie's playback report") {
                app.server.playbackSocketMessages.any { it["type"].toString() == "\"start\"" && it["part_id"].toString() == "1001" }
            }
            assertEquals(1000L, app.graph.videoSessionController.session.value?.startMs)
            // Back hides the player's controls, then closes it; then the row is loaded again.
            app.press(KeyEvent.KEYCODE_BACK)
            app.waitUntil("the controls hidden") { !app.has("이전") }
            app.press(KeyEvent.KEYCODE_BACK)
            app.waitUntil("the session's end") { app.graph.videoSessionController.session.value == null }
            app.waitUntil("continue watching reloaded") { continueWatchingLoads() == 2 }

            // Sections below the fold are composed once focus moves down to them; a movie tile opens its detail.
            app.press(KeyEvent.KEYCODE_DPAD_DOWN)
            app.press(KeyEvent.KEYCODE_DPAD_DOWN)
            app.waitFor("최근 추가된 에피소드")
            // An episode tile opens its show under the show's title (this one-season show opens on its episodes).
            app.click("Mini Series")
            app.waitFor("1.  Pilot")
            assertTrue(app.has("Mini Series"))
            app.press(KeyEvent.KEYCODE_BACK)
            app.click("Another Test Film")
            app.waitFor("HEVC 파일 하나만 있는 영화.")
            assertFalse(app.has(home))
            app.press(KeyEvent.KEYCODE_BACK)
            app.waitFor(home)
        }
    }

    @Test
    fun searchFindsMoviesAndShowsForAQueryAndNothingForABlankOne() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor(home)
            app.click("검색")
            app.type("제목, 배우, 장르 검색", "시험")
            app.waitFor("첫 번째 시험 영화")
            // Movies and shows only: the music track "시험 음" stays out.
            assertTrue(listOf("TV", "시험 드라마", "영화", "첫 번째 시험 영화").all { it in app.texts() })
            assertFalse(app.has("시험 음"))
            fun searches() = app.server.requestLog.count { it.startsWith("GET /search?") }
            assertEquals(1, searches())

            app.type("시험", "없는 제목")
            app.waitFor("검색 결과가 없습니다.")
            // A blank query clears the results at once and asks the server nothing.
            app.type("없는 제목", "   ")
            app.waitFor("검색어를 입력하거나 음성 검색을 사용하세요.")
            assertEquals(2, searches())

            app.type("   ", "드라마")
            app.waitFor("시험 드라마")
            app.click("시험 드라마")
            app.waitFor("두 시즌짜리 시험 드라마.")
        }
    }
}
