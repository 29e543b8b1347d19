/*
 * Builds absolute playback URLs by joining fixed paths and query strings onto one normalized base;
 * every method puts an encoded ticket in the query, so a null ticket still gives an empty ticket=
 * value.
 */
package com.evnomex.client.core.network

import java.net.URLEncoder

/** Builds server-side URLs (stream/subtitle/transcode) with a ticket/token. */
class UrlBuilder(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')

    fun streamUrl(partId: Long, ticket: String?) = "$base/stream/$partId?ticket=${enc(ticket)}"
    /**
     * start_ms is appended only when positive, so 0 leaves the URL ending at the ticket.
     */
    fun subtitleVttUrl(subtitleId: Long, ticket: String?, startMs: Long = 0) =
        "$base/subtitles/track/$subtitleId.vtt?ticket=${enc(ticket)}" +
            if (startMs > 0) "&start_ms=$startMs" else ""
    fun subtitleRawUrl(subtitleId: Long, ticket: String?) =
        "$base/subtitles/raw/$subtitleId?ticket=${enc(ticket)}"
    fun transcodeUrl(
        partId: Long, ticket: String?, mode: String?, startMs: Long = 0,
        maxHeight: Int? = null, audioStreamIndex: Int? = null,
    ): String {
        return "$base/transcode/$partId?mode=${enc(mode)}&start_ms=$startMs" +
            (if (maxHeight != null) "&max_height=$maxHeight" else "") +
            (if (audioStreamIndex != null) "&audio_stream_index=$audioStreamIndex" else "") +
            "&ticket=${enc(ticket)}"
    }
    fun musicTranscodeUrl(partId: Long, ticket: String?, bitrateKbps: Int, startMs: Long = 0) =
        "$base/transcode/music/$partId?bitrate_kbps=$bitrateKbps&start_ms=$startMs&ticket=${enc(ticket)}"
    /**
     * Leading slashes are dropped, so "/hls/a.m3u8" and "hls/a.m3u8" match.
     */
    fun hlsPlaylistUrl(playlistPath: String, ticket: String?) =
        "$base/${playlistPath.trimStart('/')}?ticket=${enc(ticket)}"

    /**
     * Null becomes an empty string, then form-style UTF-8 encoding turns a space into "+".
     */
    private fun enc(v: String?) = URLEncoder.encode(v.orEmpty(), "UTF-8")
}
