package com.evnomex.client

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * This host has no private-network address (its one interface is on 192.0.2.0/24, a documentation
 * range), so the TV's listener, which offers only site- or link-local IPv4 addresses to the phone,
 * finds none; the TV here is taken to be on a LAN whose address is the loopback one.
 */
@Implements(className = "com.evnomex.client.core.auth.TvQrPairingReceiver", isInAndroidSdk = false)
class ShadowLanAddress {
    @Implementation
    protected fun findLanIpv4(): String? = "127.0.0.1"
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w960dp-h540dp-land-television",
    shadows = [ShadowLanAddress::class],
    instrumentedPackages = ["com.evnomex.client.core.auth"],
)
class QrPairingTest {
    @Test
    fun phoneScansTheQrAndDeliversATicket() {
        AppDriver.start().use { app ->
            app.click("QR 코드로 로그인")
            app.waitFor("Evnomex TV 로그인 QR 코드")
            // On this 960x540 screen a module is under 5 px, and about one code in fifteen then reads
            // with checksum errors; a new code (a new nonce) is asked for, as a person would.
            val qr = (1..4).firstNotNullOf { attempt ->
                if (attempt > 1) app.click("QR 코드 새로 만들기")
                val screen = app.bitmap()
                val pixels = IntArray(screen.width * screen.height).also { screen.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }
                runCatching {
                    QRCodeReader().decode(
                        BinaryBitmap(HybridBinarizer(RGBLuminanceSource(screen.width, screen.height, pixels))),
                        mapOf(DecodeHintType.TRY_HARDER to true),
                    ).text
                }.getOrNull()
            }
            assertEquals(400, app.server.deliverTvPairing(qr.replace("\"nonce\":\"", "\"nonce\":\"x"), "family"))
            assertEquals(202, app.server.deliverTvPairing(qr, "family"))
            app.waitFor("서버가 구성한 홈")
            assertEquals("family", app.graph.savedServerStore.list().single().username)
        }
    }
}
