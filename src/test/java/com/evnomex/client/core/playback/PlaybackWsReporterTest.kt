/*
 * Checks the playback web-socket address built from a server base URL, and the backoff table used
 * to reconnect it.
 */
package com.evnomex.client.core.playback

import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackWsReporterTest {
    @Test
    fun webSocketUrlKeepsHostAndSwitchesScheme() {
        // https becomes wss and http becomes ws. Host, port and base path are kept, a trailing
        // slash is dropped, and /ws/playback is appended.
        assertEquals("wss://media.example.com/ws/playback", PlaybackWsReporter.playbackWsUrl("https://media.example.com/"))
        assertEquals("ws://192.168.0.10:8080/base/ws/playback", PlaybackWsReporter.playbackWsUrl("http://192.168.0.10:8080/base"))
        // OkHttp accepts the ws/wss form and maps it onto http/https.
        val request = Request.Builder().url(PlaybackWsReporter.playbackWsUrl("https://media.example.com")).build()
        assertEquals("https://media.example.com/ws/playback", request.url.toString())
    }

    @Test
    fun reconnectDelaysGrowAndStayAtTheLastStep() {
        // Delays are asked for attempts 0 through 8.
        val delays = (0..8).map { PlaybackWsReporter.reconnectDelayMs(it) }
        assertTrue(delays.all { it > 0L })
        // The delays never shrink, and the first and the ninth match the two ends of the table, so
        // attempts past the table stay at its last step.
        assertEquals(delays, delays.sorted())
        assertEquals(PlaybackWsReporter.RECONNECT_DELAYS_MS.first(), delays.first())
        assertEquals(PlaybackWsReporter.RECONNECT_DELAYS_MS.last(), delays.last())
    }
}
