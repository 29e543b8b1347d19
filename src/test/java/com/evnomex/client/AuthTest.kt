/*
 * Robolectric tests of the sign-in flows on a 960×540 landscape television configuration, each
 * using its own server copy. The start-screen test writes accounts straight into the graph's
 * stores and creates a fresh AppDriver each time: no account shows the connect form, one
 * auto-login account opens home, and two accounts show a picker with a PIN check. The other tests
 * call authRepository directly to check the cap on saved servers, go through a TOTP step after a
 * wrong code, and revoke a token on the server to check that the app returns to login.
 */
package com.evnomex.client

import com.evnomex.client.core.auth.SavedServerStore
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.Outcome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AuthTest {
    /**
     * Text on the home screen; seeing it means sign-in finished.
     */
    private val home = "서버가 구성한 홈"

    @Test
    fun startShowsConnectThenRestoresOneAccountThenPicksAmongTwoWithPin() {
        AppDriver.startServer().use { server ->
            val graph = (RuntimeEnvironment.getApplication() as EvnomexApplication).graph
            // No account is saved yet, so the first start must show the connect form.
            AppDriver(server).waitFor("서버 주소")

            // A PIN account is saved without auto-login and a non-PIN account with it, each with a
            // token issued directly by the server.
            fun save(username: String, pin: Boolean) {
                val id = SavedServerStore.deriveId(server.baseUrl, username)
                graph.savedServerStore.upsert(ServerConnection(id, "stand-in", server.baseUrl, username = username, pinEnabled = pin))
                graph.savedServerStore.setAutoLogin(id, !pin)
                graph.tokenStore.saveToken(id, server.issueToken(username))
            }
            save("admin", pin = false)
            // Each new driver builds a new activity that rereads the stores; one auto-login
            // account goes straight to home.
            AppDriver(server).waitFor(home)

            save("family", pin = true)
            val picker = AppDriver(server)
            picker.waitFor("누가 시청하나요?")
            picker.click("family")
            picker.waitFor("프로필 잠금")
            picker.type("PIN", "9999")
            picker.click("잠금 해제")
            // The wrong PIN must show an error before the second PIN is tried.
            picker.waitFor("PermissionDenied")
            picker.type("PIN", "1234")
            picker.click("잠금 해제")
            picker.waitFor(home)
        }
    }

    @Test
    fun aFullTvTakesNoNewAccountButStillARelogin() = runBlocking {
        AppDriver.startServer().use { server ->
            val graph = (RuntimeEnvironment.getApplication() as EvnomexApplication).graph
            assertTrue(graph.authRepository.login(server.baseUrl, "admin", "admin1234") is Outcome.Ok)
            // Seven more entries plus admin's make eight saved servers.
            repeat(7) { graph.savedServerStore.upsert(ServerConnection(it + 1L, "other", "http://10.0.0.${it + 1}")) }
            val full = graph.authRepository.login(server.baseUrl, "family", "family1234")
            // A new account is refused with a message about the maximum of eight.
            assertTrue("$full", "최대 8개" in "$full")
            assertTrue(graph.authRepository.login(server.baseUrl, "admin", "admin1234") is Outcome.Ok)
            // Logging in again as admin still succeeds, and the test expects the count to stay at
            // eight.
            assertEquals(8, graph.savedServerStore.list().size)
        }
    }

    @Test
    fun logsInWithTotpAfterAWrongCode() {
        AppDriver.start().use { app ->
            app.signIn("secure", "secure1234")
            app.waitFor("2단계 인증 코드를 입력하세요.")
            // If the current code happens to be 000000, 999999 is entered instead, so the first
            // attempt is always wrong.
            app.type("인증 코드", "000000".takeIf { it != app.server.totpCode("JBSWY3DPEHPK3PXP") } ?: "999999")
            app.click("로그인")
            app.waitFor("TokenExpired")
            app.type("인증 코드", app.server.totpCode("JBSWY3DPEHPK3PXP"))
            app.click("로그인")
            app.waitFor(home)
        }
    }

    @Test
    fun revokedSessionReturnsToLogin() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor(home)
            // The token is revoked on the server only; the app still holds it.
            val id = app.graph.savedServerStore.activeServerId()!!
            app.server.revokeToken(app.graph.tokenStore.getToken(id)!!)
            // Opening a section makes a request with the revoked token.
            app.click("영화")
            app.waitFor("Evnomex TV 로그인")
            // Exact element match; the login screen must show the saved username on its own.
            assertTrue("admin" in app.texts())
            // The app must have removed the rejected token from its store.
            assertNull(app.graph.tokenStore.getToken(id))
        }
    }
}
