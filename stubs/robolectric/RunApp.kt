/*
 * The one command that starts the program here (README): it starts the stand-in server of
 * stubs/server on 127.0.0.1 and runs MainActivity under Robolectric, the Android host, on a
 * TV-sized screen with native graphics, and writes a PNG of each screen it reaches to the folder
 * given by -Dapp.out. With -Dapp.server=ADDRESS ("stand-in" for the server this run started) it
 * types that address on the server-connect screen and goes on to the login screen; with
 * -Dapp.user and -Dapp.password it signs in and goes on to the home screen.
 */
package com.evnomex.client

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RunApp {
    @Test
    fun run() {
        val out = File(System.getProperty("app.out", "target/screens"))
        AppDriver.start().use { app ->
            println("stand-in server: ${app.server.baseUrl}")
            app.waitFor("서버 연결")
            shot(app, out, "1-server-connect")
            val address = System.getProperty("app.server") ?: return
            app.type("서버 주소", if (address == "stand-in") app.server.baseUrl else address)
            app.click("서버 연결")
            app.waitFor("사용자 이름")
            shot(app, out, "2-login")
            val user = System.getProperty("app.user") ?: return
            app.type("사용자 이름", user)
            app.type("비밀번호", System.getProperty("app.password", ""))
            app.click("로그인")
            app.waitUntil("the signed-in screen") { !app.has("사용자 이름") }
            shot(app, out, "3-signed-in")
        }
    }

    private fun shot(app: AppDriver, out: File, name: String) {
        repeat(30) { app.idle(); Thread.sleep(20) }
        val file = File(out, "$name.png")
        app.screenshot(file)
        println("screen: ${file.absolutePath}")
    }
}
