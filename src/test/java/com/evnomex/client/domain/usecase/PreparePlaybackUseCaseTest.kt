/*
 * Runs the app's playback preparation against files in the test server's data directory: direct
 * play, an HLS transcode and a progressive transcode. Each is checked through the URLs, offsets
 * and subtitles in the returned spec, and then rejected decisions are checked. The use case asks
 * the server for a decision and then for stream and subtitle URLs, so the checks fetch those URLs
 * and read the request log. The second test swaps in a playback repository that rewrites the
 * decision, to show that the use case stops before asking for anything else.
 */
package com.evnomex.client.domain.usecase

import androidx.media3.common.MimeTypes
import com.evnomex.client.AppDriver
import com.evnomex.client.core.model.DecisionRequest
import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.playback.DeviceMediaProfile
import com.evnomex.client.domain.repository.PlaybackRepository
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The app's PreparePlaybackUseCase (from its graph, after sign-in) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PreparePlaybackUseCaseTest {
    /**
     * Calls prepare for a movie with fixed arguments, the start position marked as explicit and
     * raw subtitles accepted; hls says whether the player takes HLS. runBlocking lets the suspend
     * call run from a plain test.
     */
    private fun PreparePlaybackUseCase.prepareMovie(partId: Long, itemId: Long, startMs: Long, hls: Boolean, libraryViewId: Long? = null) =
        runBlocking {
            prepare(partId, "t", startMs, null, null, null, "manual", itemId, libraryViewId, null,
                startMsExplicit = true, canAcceptRawSubtitle = true, canAcceptHls = hls)
        }

    /**
     * Unwraps a successful outcome, or fails with the outcome in the message.
     */
    private fun Outcome<PlaybackSpec>.spec() = (this as? Outcome.Ok)?.value ?: error("no spec: $this")

    /** The body the stand-in serves at [url]. */
    private fun fetch(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
        assertEquals(url, 200, it.code)
        it.body!!.bytes()
    }

    @Test
    fun directPlayHlsAndProgressiveTranscodesGetTheirUrlsOffsetsAndSubtitles() {
        AppDriver.start().use { app ->
            app.signIn()
            app.waitFor("서버가 구성한 홈")
            val useCase = app.graph.preparePlaybackUseCase

            // H.264/AAC plays as it is: the ticketed file, started at the position, subtitles as raw files.
            val direct = useCase.prepareMovie(1001, 101, 1500, hls = true).spec()
            // The served body is exactly as long as the media file on disk.
            assertEquals(File(app.server.dataDir, "media/sample_h264_aac.mp4").length().toInt(), fetch(direct.streamUrl).size)
            // The player itself starts at 1500, no offset is added, and seeking does not restart
            // the stream.
            assertEquals(listOf(1500L, 0L, false), listOf(direct.startPositionMs, direct.positionOffsetMs, direct.seekByRestart))
            // Both subtitle tracks are passed as raw files, one WebVTT and one SubRip.
            assertEquals(listOf(MimeTypes.TEXT_VTT, MimeTypes.APPLICATION_SUBRIP), direct.sideloadSubtitles.map { it.mimeType })
            assertTrue(direct.sideloadSubtitles.all { "/subtitles/raw/" in it.url })

            // HEVC/AC-3 is transcoded from the position: as an HLS session when the player takes HLS ...
            val hls = useCase.prepareMovie(1003, 102, 1000, hls = true).spec()
            assertEquals(MimeTypes.APPLICATION_M3U8, hls.streamMimeType)
            assertTrue(String(fetch(hls.streamUrl)).startsWith("#EXTM3U"))
            // The transcode request asks to start at start_ms=1000.
            assertTrue(app.server.requestLog.any { it.startsWith("POST /transcode/1003/hls?mode=video&start_ms=1000&") })
            // The stream already begins at 1000, so the player starts at 0, positionOffsetMs holds
            // the 1000 the stream skipped, and a seek restarts the stream.
            assertEquals(listOf(0L, 1000L, true), listOf(hls.startPositionMs, hls.positionOffsetMs, hls.seekByRestart))

            // ... else as the progressive transcode URL; subtitles then come as WebVTT moved by the same offset.
            val plain = useCase.prepareMovie(1003, 102, 1000, hls = false).spec()
            assertTrue(plain.streamUrl, "/transcode/1003?mode=video&start_ms=1000&" in plain.streamUrl)
            // The progressive stream gets no MIME type, and its offsets match the HLS case.
            assertEquals(listOf(null, 0L, 1000L, true), listOf(plain.streamMimeType, plain.startPositionMs, plain.positionOffsetMs, plain.seekByRestart))
            assertTrue(fetch(plain.streamUrl).isNotEmpty())
            val subtitle = plain.sideloadSubtitles.single()
            assertEquals(MimeTypes.TEXT_VTT, subtitle.mimeType)
            assertTrue(String(fetch(subtitle.url)).startsWith("WEBVTT"))
            // The one subtitle comes from track 3 as WebVTT, with the same start_ms=1000.
            assertTrue(subtitle.url, "/subtitles/track/3.vtt?" in subtitle.url && "start_ms=1000" in subtitle.url)
        }
    }

    @Test
    fun anUnplayableDecisionOrOneForAnotherViewIsRejected() {
        AppDriver.start().use { app ->
            File(app.server.dataDir, "media/sample_hevc_ac3.mkv").delete()
            app.signIn()
            app.waitFor("서버가 구성한 홈")
            val graph = app.graph
            assertEquals(Outcome.Err(AppError.ServerMessage("재생할 수 있는 파일이 없습니다.")),
                graph.preparePlaybackUseCase.prepareMovie(1003, 102, 0, hls = true))

            // A server answering for library view 9 when view 1 was asked: nothing more (subtitles, tickets) is asked for its part.
            val otherView = object : PlaybackRepository by graph.playbackRepository {
                override suspend fun decision(request: DecisionRequest, federatedId: String?) =
                    when (val d = graph.playbackRepository.decision(request, federatedId)) {
                        is Outcome.Ok -> Outcome.Ok(d.value.copy(libraryViewId = 9))
                        is Outcome.Err -> d
                    }
            }
            // A new use case is built with this repository, the app's subtitle repository, the
            // probed device profile and fixed strings.
            val useCase = PreparePlaybackUseCase(otherView, graph.subtitleRepository, { DeviceMediaProfile.probe(app.app).payload }, { "tv" }, { "device" })
            // The log size before the call, so that only the requests it causes are looked at.
            val served = app.server.requestLog.size
            assertTrue(useCase.prepareMovie(1001, 101, 0, hls = true, libraryViewId = 1) is Outcome.Err)
            assertEquals(emptyList<String>(), app.server.requestLog.drop(served).filter { "1001" in it })
            // The same answer is taken when no view was pinned.
            assertTrue(useCase.prepareMovie(1001, 101, 0, hls = true) is Outcome.Ok)
        }
    }
}
