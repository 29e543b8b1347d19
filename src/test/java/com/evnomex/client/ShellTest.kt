/*
 * Checks the app's main shell on a television-sized screen: the sidebar of video libraries, the
 * all-libraries overlay, the Back and D-pad focus rules, and the playlist page through to
 * playback. Each test starts a fresh app, signs in and waits for the home text before it touches
 * the sidebar. The assertions mix what the screen shows (texts, focused texts, whether the
 * activity is finishing) with what the test server logged or received over its playback socket.
 * For that reason each step waits for its screen before the next key press.
 */
package com.evnomex.client

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ShellTest {
    private val home = "서버가 구성한 홈"

    @Test
    fun sidebarListsTheVideoLibrariesAndTheOverlayOpensOneThatBackLeaves() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor(home)
            // Only tv and movie libraries reach the rail (not 음악), after the seeded playlist entry.
            val rail = app.texts()
            listOf("검색", "홈", "재생목록", "영화", "TV 프로그램", "모든 라이브러리", "설정").forEach { assertTrue(it, it in rail) }
            assertFalse("음악" in rail)
            // By the time home shows, the capabilities request must already have been answered.
            assertTrue(app.server.requestLog.contains("GET /server/capabilities 200"))

            // The overlay lists them sorted, with Live TV (the catalogue has channels), first entry focused.
            app.click("모든 라이브러리")
            app.waitFor("접근 가능한 라이브러리 4개")
            app.waitUntil("the overlay's first entry focused") { app.focused() == listOf("Live TV") }
            // Each Down moves one entry, so the sorted order after Live TV is TV 프로그램 and then 영화.
            app.focus(KeyEvent.KEYCODE_DPAD_DOWN, "TV 프로그램")
            app.focus(KeyEvent.KEYCODE_DPAD_DOWN, "영화")
            // Center opens 영화: its film appears, the overlay is gone and the library's 필터 control
            // shows.
            app.press(KeyEvent.KEYCODE_DPAD_CENTER)
            app.waitFor("Another Test Film")
            assertFalse(app.has("접근 가능한 라이브러리"))
            assertTrue(app.has("필터"))

            // Back from a library opened through the overlay returns to home, with no 필터 left on
            // screen.
            app.press(KeyEvent.KEYCODE_BACK)
            app.waitFor(home)
            assertFalse(app.has("필터"))

            // Live TV opens its landing, whose card hands Left back to the sidebar.
            app.click("모든 라이브러리")
            app.waitUntil("the overlay's first entry focused") { app.focused() == listOf("Live TV") }
            app.press(KeyEvent.KEYCODE_DPAD_CENTER)
            app.waitFor("이 계정에 공유된 Live TV")
            app.waitUntil("the landing's card focused") { app.focused() == listOf("이 사용자에게 공개된 라이브러리가 없습니다") }
            app.idle() // a frame for the sidebar to take focus again once the card ended the focus transition
            // Left from the landing card must put focus back on the sidebar's 모든 라이브러리 entry.
            app.focus(KeyEvent.KEYCODE_DPAD_LEFT, "모든 라이브러리")
        }
    }

    @Test
    fun backStackFollowsTheSidebarRules() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor(home)
            // Back on Settings with nothing behind it stays there and hands focus to the sidebar.
            app.click("설정")
            app.waitFor("이 기기에 저장되는 설정입니다.")
            app.press(KeyEvent.KEYCODE_BACK)
            app.waitUntil("the sidebar focused") { app.focused() == listOf("설정") }
            // The settings text is still shown, so Back neither left the page nor blanked it.
            assertTrue(app.has("이 기기에 저장되는 설정입니다."))

            // Right from the sidebar on a page with nothing to focus (the empty playlist) keeps focus there.
            app.click("재생목록")
            app.waitFor("재생목록이 비어 있습니다.")
            app.waitUntil("the sidebar focused") { app.focused() == listOf("재생목록") }
            // Focus is read straight after Right with no wait, and it must still be on 재생목록.
            app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            assertEquals(listOf("재생목록"), app.focused())

            // A sidebar choice starts a new history: Back from a show opened there returns to the library,
            // and Back again leaves the app instead of going Home.
            app.click("TV 프로그램")
            app.waitFor("시험 드라마")
            app.click("시험 드라마")
            app.waitFor("두 시즌짜리 시험 드라마.")
            app.press(KeyEvent.KEYCODE_BACK)
            app.waitFor("필터")
            assertFalse(app.has("두 시즌짜리 시험 드라마."))
            // This is checked before the second Back, so the finish can only come from that press.
            assertFalse(app.activity.isFinishing)
            app.press(KeyEvent.KEYCODE_BACK)
            assertTrue(app.activity.isFinishing)
        }
    }

    @Test
    fun playlistShowsItsRowsOpensAMovieAndPlaysAnEpisodeUntilAnAdminStopsIt() {
        AppDriver.start().use { app ->
            listOf("movie" to 101 to 1, "show" to 201 to 2, "episode" to 2111 to 2).forEach { (item, library) ->
                app.api("playlists/me/items", """{"entry_type":"${item.first}","metadata_item_id":${item.second},"library_view_id":$library}""")
            }
            app.signIn()
            app.waitFor(home)
            app.click("재생목록")
            app.waitFor("담아 둔 영화, 쇼, 에피소드")
            app.click("첫 번째 시험 영화")
            app.waitFor("작은 시험 영상 하나로 만든 영화.")
            app.press(KeyEvent.KEYCODE_BACK)
            app.waitFor("담아 둔 영화, 쇼, 에피소드")
            app.waitUntil("the sidebar focused") { app.focused() == listOf("재생목록") }

            // The episode row lies below the fold: move focus down to it, then play it.
            app.focus(KeyEvent.KEYCODE_DPAD_RIGHT, "첫 번째 시험 영화", "2021")
            app.focus(KeyEvent.KEYCODE_DPAD_DOWN, "시험 드라마")
            // Focus lands on the episode row's 시작 button, shown with the show and episode label.
            app.focus(KeyEvent.KEYCODE_DPAD_DOWN, "시작", "시험 드라마 · 1x1")
            app.press(KeyEvent.KEYCODE_DPAD_CENTER)
            app.waitUntil("the episode's playback report") {
                // The value's text form keeps its JSON quotes, which is why the comparison uses
                // the quoted "start". Part 3001 is the episode's part.
                app.server.playbackSocketMessages.any { it["type"].toString() == "\"start\"" && it["part_id"].toString() == "3001" }
            }
            // The stream request for that part carries a ticket in its query.
            app.waitUntil("the episode's stream") { app.server.requestLog.any { it.startsWith("GET /stream/3001?ticket=") } }
            // An admin's stop closes the player and leaves a notice until it is confirmed.
            assertEquals(1, app.server.sendForceStop("관리자가 재생을 멈췄습니다."))
            app.waitFor("관리자가 재생을 멈췄습니다.")
            // The session is already null once the notice shows, so the player closed before the
            // notice was confirmed.
            assertNull(app.graph.videoSessionController.session.value)
            app.click("확인")
            app.waitUntil("the notice closed") { !app.has("관리자가 재생을 멈췄습니다.") }
        }
    }
}
