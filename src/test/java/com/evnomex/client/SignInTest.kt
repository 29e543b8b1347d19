/*
 * Walks the first-run screens: an address that cannot be reached, then the test server's address
 * typed without a scheme, then a wrong password and a right one, checking the error text after
 * each failure.
 */
package com.evnomex.client

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SignInTest {
    @Test
    fun connectsAfterAWrongAddressThenLogsInAfterAWrongPassword() {
        AppDriver.start().use { app ->
            app.type("서버 주소", "127.0.0.1:1")
            app.click("서버 연결")
            app.waitFor("ServerOffline")

            // Typed without a scheme, https:// is tried first: the plain-HTTP port refuses it at once.
            app.type("127.0.0.1:1", app.server.baseUrl.removePrefix("http://"))
            app.click("서버 연결")
            // The 10 s wait leaves room for the refused https attempt before the http address
            // succeeds.
            app.waitUntil("the login screen", timeoutMs = 10_000) { app.has("사용자 이름") }
            app.type("사용자 이름", "admin")
            app.type("비밀번호", "wrong")
            app.click("로그인")
            // A wrong password is reported as TokenExpired.
            app.waitFor("TokenExpired")

            app.type("비밀번호", "admin1234")
            app.click("로그인")
            app.waitFor("서버가 구성한 홈")
        }
    }
}
