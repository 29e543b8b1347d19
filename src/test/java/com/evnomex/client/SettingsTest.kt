/*
 * Drives the signed-in app through its settings pages on a television-sized screen and checks what
 * the screens show, what reached the server's request log and what the on-device stores hold. Each
 * test starts its own app with AppDriver, signs in and waits for the home text. It then uses the
 * two helper extensions to reach a settings page and to answer PIN dialogs. The PIN and account
 * tests compare app.server.requestLog with an exact list of calls and statuses, so the order of
 * steps matters: each wrong PIN is tried before the right one.
 */
package com.evnomex.client

import android.view.KeyEvent
import com.evnomex.client.core.auth.SavedServerStore
import com.evnomex.client.core.library.LibraryPreferenceStore
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.playback.PlaybackPreferenceStore
import com.evnomex.client.core.playback.TvAudioMode
import com.evnomex.client.core.playback.TvAudioPolicy
import com.evnomex.client.core.playback.TvAudioPreferenceStore
import com.evnomex.client.core.playback.TvPcmChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SettingsTest {
    private val home = "서버가 구성한 홈"

    /**
     * Clicks through to a page of the settings list and waits for the Back hint text, so the next
     * click runs only once that page is up.
     */
    private fun AppDriver.openSettings(page: String) {
        click("설정")
        click(page)
        waitFor("뒤로 버튼을 누르면 설정 목록으로 돌아갑니다.")
    }

    /**
     * Clicks a row that opens a PIN dialog, fills the PIN field and, only when a confirmation is
     * given, the confirmation field, then confirms.
     */
    private fun AppDriver.pin(row: String, pin: String, confirmation: String? = null) {
        click(row)
        type("PIN", pin)
        confirmation?.let { type("PIN 확인", it) }
        click("확인")
    }

    @Test
    fun pinIsSetChangedAfterVerifyAndCleared() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor(home)
            app.openSettings("계정")
            // The confirmation 1235 does not match 1234, and the log's first entry shows this
            // request still reaches the server and comes back as 400.
            app.pin("PIN 설정", "1234", "1235")
            app.waitFor("HTTP 400")
            // The dialog stays open after the error, so only the confirmation is retyped before
            // confirming again.
            app.type("PIN 확인", "1234")
            app.click("확인")
            app.waitFor("PIN 변경")
            assertTrue(app.graph.savedServerStore.list().single().pinEnabled)
            // Changing the PIN needs the current one first: 9999 fails the verify call with 403,
            // while 1234 passes it and opens the 새 PIN prompt.
            app.pin("PIN 변경", "9999")
            app.waitFor("PermissionDenied")
            app.pin("PIN 변경", "1234")
            app.waitFor("새 PIN")
            app.type("PIN", "5678")
            app.type("PIN 확인", "5678")
            app.click("확인")
            app.waitFor("PIN 해제")
            // Clearing also checks the current PIN, which is now 5678, so the old 1234 is refused
            // with 403.
            app.pin("PIN 해제", "1234")
            app.waitFor("PermissionDenied")
            app.pin("PIN 해제", "5678")
            app.waitFor("PIN 설정")
            assertFalse(app.graph.savedServerStore.list().single().pinEnabled)
            // The 403s show the server kept 1234 until the verified change, then 5678.
            assertEquals(listOf("PUT /users/me/pin 400", "PUT /users/me/pin 200", "POST /users/me/pin/verify 403",
                "POST /users/me/pin/verify 200", "PUT /users/me/pin 200", "DELETE /users/me/pin 403", "DELETE /users/me/pin 200"),
                app.server.requestLog.filter { "/pin" in it })
        }
    }

    @Test
    fun switchesToAPinAccountDeletesItWithItsPinAndLogsOut() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor(home)
            // Kept so it can be compared with the token the app sends after the refused switch.
            val adminToken = app.graph.tokenStore.getToken(app.graph.savedServerStore.list().single().id)
            val familyId = SavedServerStore.deriveId(app.server.baseUrl, "family")
            // Adds a second saved account on the same server, marked as PIN-protected and given a
            // token the server issued for it, so the account page lists family as a row.
            app.graph.savedServerStore.upsert(ServerConnection(familyId, "stand-in", app.server.baseUrl, username = "family", pinEnabled = true))
            app.graph.tokenStore.saveToken(familyId, app.server.issueToken("family"))
            app.openSettings("계정")
            // Clicking the row switches to that account, and a wrong PIN must leave the active
            // account unchanged.
            app.pin("family", "9999")
            app.waitFor("PermissionDenied")
            // The refused switch leaves the app calling the server as admin, the account it still shows.
            assertEquals(adminToken, app.graph.sessionManager.tokenProvider()())
            app.pin("family", "1234")
            app.waitFor("현재 계정: family")
            // Deleting the active family account asks for its PIN again, then falls back to admin,
            // the only account left.
            app.click("계정 삭제")
            app.waitFor("계정을 삭제하려면 PIN을 입력하세요")
            app.type("PIN", "1234")
            app.click("확인")
            app.waitFor("현재 계정: admin")
            assertEquals(listOf("admin"), app.graph.savedServerStore.list().map { it.username })
            // Logging out removes the last saved account and returns to the server address screen.
            app.click("로그아웃")
            app.waitFor("서버 주소")
            assertEquals(emptyList<ServerConnection>(), app.graph.savedServerStore.list())
            assertEquals(listOf("POST /users/me/pin/verify 403", "POST /users/me/pin/verify 200", "POST /users/me/delete 200",
                "DELETE /auth/sessions/current 200"), app.server.requestLog.filter { "/pin" in it || "delete" in it || "DELETE" in it })
        }
    }

    @Test
    fun libraryPlayerAudioAndSubtitleChoicesAreStoredForTheNextStart() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor(home)
            app.openSettings("라이브러리")
            // Rows: 영화 (2nd on the sidebar), TV 프로그램 (3rd), 재생목록 (1st); the first buttons are 영화's.
            fun shows(title: String, value: String) = app.waitUntil("$title: $value") { app.texts().zipWithNext().contains(title to value) }
            // Moves 영화 from 2nd to 3rd on the sidebar.
            app.click("아래로")
            shows("영화", "사이드바 3번째")
            // Clicking the 재생목록 row takes it off the sidebar, and 영화 moves back up to 2nd.
            app.click("재생목록")
            shows("재생목록", "사이드바에 없음")
            shows("영화", "사이드바 2번째")
            // The first 숨기기 button belongs to 영화, so this click hides it.
            app.click("숨기기")
            shows("영화", "숨김")
            app.press(KeyEvent.KEYCODE_BACK)
            app.press(KeyEvent.KEYCODE_BACK)
            // Back twice leaves for the settings list, then for the sidebar, which now holds only TV 프로그램.
            app.waitFor("TV 프로그램")
            assertFalse(app.has("영화") || app.has("재생목록"))
            app.click("설정")
            app.click("재생")
            app.click("기본 재생 속도")
            app.click("1.5x")
            app.press(KeyEvent.KEYCODE_BACK)
            app.click("오디오 출력")
            app.click("오디오 출력 방식")
            app.click("PCM 변환")
            app.click("PCM 채널")
            app.click("5.1 PCM")
            app.press(KeyEvent.KEYCODE_BACK)
            app.click("오디오 싱크")
            // The offset moves by +50, +50 and -10, so the page must then read 90ms, and the
            // stored policy below repeats that value.
            app.click("+50ms")
            app.click("+50ms")
            app.click("-10ms")
            app.waitFor("현재 보정값: 90ms")
            app.press(KeyEvent.KEYCODE_BACK)
            app.click("자막")
            app.click("글자 크기")
            app.click("28sp")
            // New store instances are built on the application, so these checks go through the
            // stores rather than through the screens.
            val playback = PlaybackPreferenceStore(app.app)
            assertEquals(1.5f, playback.defaultPlaybackSpeed())
            assertEquals(28, playback.subtitleAppearance.value.textSizeSp)
            assertEquals(TvAudioPolicy(TvAudioMode.CONVERT, TvPcmChannels.SURROUND_5_1, 90), TvAudioPreferenceStore(app.app).current())
            // Only local:2 stays pinned, and local:1 carries the hidden flag.
            assertEquals(listOf("local:2"), LibraryPreferenceStore(app.app).pinnedOrdered().map { it.federatedId })
            assertTrue(LibraryPreferenceStore(app.app).preference("local:1")!!.hidden)
        }
    }
}
