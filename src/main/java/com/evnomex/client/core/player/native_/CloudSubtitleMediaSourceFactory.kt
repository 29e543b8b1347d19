/*
 * When cloudPlayback returns true and the item has side-loaded subtitles, builds the video source
 * through the delegate without those subtitles. It then merges in one single-sample source per
 * subtitle, each loaded through dataSource. In every other case the delegate gets the item
 * unchanged. A subtitle that fails to load ends its own stream instead of failing playback. Ticket
 * failures and HTTP 401 or 403 responses are never retried.
 */
package com.evnomex.client.core.player.native_

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.SingleSampleMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * The delegate builds the video, and dataSource fetches only the subtitle files.
 */
class CloudSubtitleMediaSourceFactory(
    private val delegate: MediaSource.Factory,
    private val dataSource: DataSource.Factory,
    private val cloudPlayback: () -> Boolean,
) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // cloudPlayback is read again on every call, so each media item is judged on its own.
        val subtitles = if (cloudPlayback()) mediaItem.localConfiguration?.subtitleConfigurations.orEmpty() else emptyList()
        if (subtitles.isEmpty()) return delegate.createMediaSource(mediaItem)
        // The subtitle configurations are stripped so that only the merged sources below carry
        // them.
        val video = delegate.createMediaSource(mediaItem.buildUpon().setSubtitleConfigurations(emptyList()).build())
        val errorPolicy = object : DefaultLoadErrorHandlingPolicy() {
            // Returning C.TIME_UNSET stops retries. A missing response code compares unequal to
            // 401 and 403, so other errors fall through to the default delays.
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long = when {
                loadErrorInfo.exception is SubtitleTicketException ||
                    (loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                        .let { it == 401 || it == 403 } -> C.TIME_UNSET
                else -> super.getRetryDelayMsFor(loadErrorInfo)
            }
        }
        // The video comes first, followed by one source per subtitle, and subtitle durations are
        // left as C.TIME_UNSET.
        return MergingMediaSource(video, *subtitles.map { subtitle ->
            SingleSampleMediaSource.Factory(dataSource)
                .setTreatLoadErrorsAsEndOfStream(true)
                .setLoadErrorHandlingPolicy(errorPolicy)
                .createMediaSource(subtitle, C.TIME_UNSET)
        }.toTypedArray())
    }
    /**
     * DRM and error-policy settings reach only the video delegate; subtitle sources keep
     * errorPolicy. Each returns this factory, so a chained call keeps the subtitle handling.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = apply { delegate.setDrmSessionManagerProvider(drmSessionManagerProvider) }
    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = apply { delegate.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy) }
    /**
     * The supported types are reported by the delegate alone.
     */
    override fun getSupportedTypes(): IntArray = delegate.supportedTypes
}
