/*
 * Builds a capability profile from four device queries: MediaCodecList for decoders, Media3
 * AudioCapabilities for output encodings and channel count, the FFmpeg extension for software
 * audio, and the default display for HDR types. probe is the only way to construct an instance. It
 * gathers every part into one ClientProfilePayload and also exposes two shortcuts, HEVC decoding
 * and Dolby Vision. Every platform query is wrapped in runCatching, so a failing call yields an
 * empty or null part instead of an exception. The container and subtitle lists are fixed constants
 * and are never probed.
 */
package com.evnomex.client.core.playback

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.view.Display
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.audio.AudioCapabilities
import com.evnomex.client.core.model.ClientProfilePayload
import com.evnomex.client.core.model.HdrSupportDto
import com.evnomex.client.core.model.SoftwareAudioCapabilityDto
import com.evnomex.client.core.model.VideoCodecCapDto

/**
 * 이 기기가 재생할 수 있는 코덱·컨테이너·자막·HDR을 기기의 디코더와 디스플레이에서 읽어 서버에 보낼
 * [ClientProfilePayload]로 만든다. Nothing is cached: every [probe] asks the device again.
 */
class DeviceMediaProfile private constructor(
    val payload: ClientProfilePayload,
    val supportsHevc: Boolean,
    val supportsDolbyVision: Boolean,
) {
    /**
     * Several MIME types or encodings map to the same codec name, such as eac3 and dts. Lists
     * built from these tables therefore need deduplication before they are sent.
     */
    companion object {
        /** Video MIME type → codec name sent to the server. */
        private val VIDEO_CODECS = listOf(
            MimeTypes.VIDEO_H264 to "h264",
            MimeTypes.VIDEO_H265 to "hevc",
            MimeTypes.VIDEO_VP9 to "vp9",
            MimeTypes.VIDEO_AV1 to "av1",
            MimeTypes.VIDEO_DOLBY_VISION to "dolby_vision",
            MimeTypes.VIDEO_MPEG2 to "mpeg2video",
            MimeTypes.VIDEO_MP4V to "mpeg4",
            MimeTypes.VIDEO_VP8 to "vp8",
        )

        /** Audio MIME type → codec name sent to the server. */
        private val AUDIO_CODECS = listOf(
            MimeTypes.AUDIO_AAC to "aac",
            MimeTypes.AUDIO_MPEG to "mp3",
            MimeTypes.AUDIO_AC3 to "ac3",
            MimeTypes.AUDIO_E_AC3 to "eac3",
            MimeTypes.AUDIO_E_AC3_JOC to "eac3",
            MimeTypes.AUDIO_TRUEHD to "truehd",
            MimeTypes.AUDIO_DTS to "dts",
            MimeTypes.AUDIO_DTS_HD to "dts",
            MimeTypes.AUDIO_FLAC to "flac",
            MimeTypes.AUDIO_OPUS to "opus",
            MimeTypes.AUDIO_VORBIS to "vorbis",
            MimeTypes.AUDIO_ALAC to "alac",
            MimeTypes.AUDIO_RAW to "pcm",
        )

        /** Encodings the audio output can pass through to a receiver, by codec name. */
        private val PASSTHROUGH_ENCODINGS = listOf(
            C.ENCODING_AC3 to "ac3",
            C.ENCODING_E_AC3 to "eac3",
            C.ENCODING_E_AC3_JOC to "eac3",
            C.ENCODING_DOLBY_TRUEHD to "truehd",
            C.ENCODING_DTS to "dts",
            C.ENCODING_DTS_HD to "dts",
        )

        /** Containers the player demuxes itself. */
        private val CONTAINERS = listOf("mp4", "m4v", "mov", "mkv", "webm", "ts", "mp3", "m4a", "flac", "ogg", "wav", "aac")

        /** Text and bitmap subtitle formats the player renders; PGS is refused (PlaybackSubtitleParserFactory). */
        private val SUBTITLE_FORMATS = listOf("srt", "ass", "ssa", "vtt", "ttml", "mov_text", "dvb_subtitle", "vobsub")

        fun probe(context: Context): DeviceMediaProfile {
            // Encoders are dropped. If listing codecs throws, the list is empty, and every later
            // check reports no support.
            val decoders = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder } }
                .getOrDefault(emptyList())
            // Matches a decoder when any of its supported types equals the MIME type, ignoring
            // case. Each call rescans the whole decoder list.
            fun decodersFor(mime: String) = decoders.filter { info -> info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }

            // Produces one entry per codec name that has at least one decoder, in table order. A
            // codec with no decoder is left out entirely rather than sent with empty fields.
            val videoCodecs = VIDEO_CODECS.mapNotNull { (mime, name) ->
                val matching = decodersFor(mime)
                if (matching.isEmpty()) return@mapNotNull null
                // Capabilities from every decoder for this MIME type are merged. A decoder whose
                // capability query throws is skipped.
                val capabilities = matching.mapNotNull { info -> runCatching { info.getCapabilitiesForType(mime) }.getOrNull() }
                // videoCapabilities can be null. Such capability objects contribute no size
                // limits.
                val videoCaps = capabilities.mapNotNull { it.videoCapabilities }
                // Profiles are the integer profile constants as strings, deduplicated across
                // decoders. Max width and height are each the largest upper bound among the
                // decoders, taken separately. For example, one decoder up to 4096x2160 and another
                // up to 1920x2304 report 4096 and 2304. Both limits are null when no decoder
                // reports video capabilities. hardware is true when any matching decoder counts as
                // hardware.
                VideoCodecCapDto(
                    codec = name,
                    profiles = capabilities.flatMap { caps -> caps.profileLevels.map { it.profile.toString() } }.distinct(),
                    maxWidth = videoCaps.maxOfOrNull { it.supportedWidths.upper },
                    maxHeight = videoCaps.maxOfOrNull { it.supportedHeights.upper },
                    hardware = matching.any { isHardware(it) },
                )
            }

            // Null when the query throws. In that case no passthrough encodings and no channel
            // count are reported.
            val audioOutput = runCatching { AudioCapabilities.getCapabilities(context, AudioAttributes.DEFAULT, null) }.getOrNull()
            // Names of codecs that have a platform decoder. Names can repeat, such as eac3 from
            // both E-AC3 types; the final distinct removes the repeats.
            val decodedAudio = AUDIO_CODECS.filter { (mime, _) -> decodersFor(mime).isNotEmpty() }.map { it.second }
            // An encoding counts only when the output positively reports support for it, so a null
            // output adds nothing.
            val passthroughAudio = PASSTHROUGH_ENCODINGS.filter { (encoding, _) -> audioOutput?.supportsEncoding(encoding) == true }.map { it.second }

            // The FFmpeg extension decodes in software what the platform decoders cannot.
            val softwareAudio = if (FfmpegLibrary.isAvailable()) {
                // The codec list comes from asking FFmpeg about each audio MIME type. It is
                // deduplicated because two MIME types share eac3 and two share dts.
                SoftwareAudioCapabilityDto(
                    engine = "ffmpeg",
                    version = FfmpegLibrary.getVersion(),
                    codecs = AUDIO_CODECS.filter { (mime, _) -> FfmpegLibrary.supportsFormat(mime) }.map { it.second }.distinct(),
                )
            } else {
                null
            }

            // A missing display service, a missing default display or a throwing call all fall
            // back to an empty array, which makes every HDR flag false.
            val hdrTypes = runCatching {
                context.getSystemService(DisplayManager::class.java)
                    ?.getDisplay(Display.DEFAULT_DISPLAY)
                    ?.hdrCapabilities
                    ?.supportedHdrTypes
            }.getOrNull() ?: IntArray(0)
            val hdr = HdrSupportDto(
                hdr10 = Display.HdrCapabilities.HDR_TYPE_HDR10 in hdrTypes,
                hdr10Plus = Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS in hdrTypes,
                dolbyVision = Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION in hdrTypes,
                hlg = Display.HdrCapabilities.HDR_TYPE_HLG in hdrTypes,
            )

            // True when any H.265 decoder exists, regardless of the display or the size limits
            // reported above.
            val supportsHevc = decodersFor(MimeTypes.VIDEO_H265).isNotEmpty()
            // Dolby Vision needs both a decoder and a display that shows it.
            val supportsDolbyVision = hdr.dolbyVision && decodersFor(MimeTypes.VIDEO_DOLBY_VISION).isNotEmpty()

            // audioCodecs lists decoded names first, then passthrough-only names, without repeats.
            // For example, ac3 that is both decoded and passed through appears once.
            // maxAudioChannels stays null when the output query failed.
            return DeviceMediaProfile(
                payload = ClientProfilePayload(
                    videoCodecs = videoCodecs,
                    audioCodecs = (decodedAudio + passthroughAudio).distinct(),
                    softwareAudio = softwareAudio,
                    maxAudioChannels = audioOutput?.maxChannelCount,
                    containers = CONTAINERS,
                    subtitleFormats = SUBTITLE_FORMATS,
                    hdr = hdr,
                ),
                supportsHevc = supportsHevc,
                supportsDolbyVision = supportsDolbyVision,
            )
        }

        /**
         * A codec entry's hardware flag is true when at least one of its matching decoders passes
         * this test.
         */
        private fun isHardware(info: MediaCodecInfo): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the platform reports hardware acceleration directly.
                info.isHardwareAccelerated
            } else {
                // Before API 29 the software decoders are known by their name.
                !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
            }
    }
}
