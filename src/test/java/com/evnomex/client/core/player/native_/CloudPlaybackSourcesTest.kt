/*
 * Checks two parts of the native player's cloud playback: a data source whose origin can change
 * between reads, and a media source factory that adds subtitle tracks. Both use a factory that
 * serves the same 100 bytes whatever the URL. Because each byte's value equals its position, any
 * slice shows where a read resumed.
 */
package com.evnomex.client.core.player.native_

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudPlaybackSourcesTest {
    /**
     * Byte i holds the value i, for i from 0 to 99.
     */
    private val media = ByteArray(100) { it.toByte() }
    private val bytes = DataSource.Factory { ByteArrayDataSource(media) }

    @Test
    fun aRouterChangeMidReadGoesOnFromTheCurrentByte() {
        // The router starts with the cloud address and a cdn origin to serve it, and null as the
        // third argument.
        val router = OriginRouter().apply { start("https://cloud.example/a.mkv", MediaOrigin("https://cdn.example/a.mkv", label = "cdn"), null) }
        val source = SwitchableOriginDataSource(router, bytes)
        source.open(DataSpec(Uri.parse("https://cloud.example/a.mkv")))
        // The count that read returns is not checked; the bytes themselves show how far the read
        // got.
        val first = ByteArray(10).also { source.read(it, 0, 10) }
        // The router drops its origin: the read goes on from byte 10 of the original address.
        router.clear()
        // Had this read started again from byte 0, next would repeat first.
        val next = ByteArray(10).also { source.read(it, 0, 10) }
        source.close()
        assertArrayEquals(media.copyOfRange(0, 10), first)
        assertArrayEquals(media.copyOfRange(10, 20), next)
    }

    @Test
    fun aChainedSettingKeepsTheCloudSubtitleSources() {
        var cloudChecks = 0
        // The predicate counts its calls and treats every address as cloud.
        val factory = CloudSubtitleMediaSourceFactory(DefaultMediaSourceFactory(RuntimeEnvironment.getApplication()), bytes) { cloudChecks++; true }
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse("https://cloud.example/a.vtt")).setMimeType("text/vtt").build()
        val item = MediaItem.Builder().setUri("https://cloud.example/a.mp4").setSubtitleConfigurations(listOf(subtitle)).build()
        // After the policy setter, the factory must still add the subtitle source, which gives a
        // MergingMediaSource.
        assertTrue(factory.createMediaSource(item) is MergingMediaSource)
        // There is one subtitle, so the check runs exactly once.
        assertEquals(1, cloudChecks)
    }
}
