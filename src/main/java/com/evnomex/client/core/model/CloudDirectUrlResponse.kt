/*
 * Models a server reply about a direct playback URL, along with its optional refresh timing,
 * stream ticket, credential and context metadata. Every field has a default, so missing keys still
 * decode. The computed properties choose the playable URL and sort the reply into ready, final or
 * neither.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply without a status decodes as "ready", but isReady still needs a URL. retryAfterSec
 * defaults to 5.
 */
@Serializable
data class CloudDirectUrlResponse(
    val status: String = "ready", // "ready", "unavailable"
    val url: String? = null,
    val headers: Map<String, String> = emptyMap(),
    @SerialName("media_url") val mediaUrl: String? = null,
    @SerialName("part_id") val partId: Long? = null,
    val provider: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("refresh_after_sec") val refreshAfterSec: Double? = null,
    @SerialName("credential_refresh_after_sec") val credentialRefreshAfterSec: Double? = null,
    @SerialName("stream_ticket") val streamTicket: String? = null,
    @SerialName("stream_ticket_expires_in") val streamTicketExpiresIn: Double? = null,
    @SerialName("stream_ticket_expires_at") val streamTicketExpiresAt: String? = null,
    @SerialName("credential_generation") val credentialGeneration: String? = null,
    @SerialName("playback_context_token") val playbackContextToken: String? = null,
    @SerialName("context_expires_at") val contextExpiresAt: String? = null,
    @SerialName("context_generation") val contextGeneration: String? = null,
    @SerialName("server_time") val serverTime: String? = null,
    @SerialName("refresh_endpoint") val refreshEndpoint: String? = null,
    val cached: Boolean = false,
    @SerialName("retry_after_sec") val retryAfterSec: Int = 5,
    val asset: CloudDirectAsset? = null
) {
    // Helper to get the actual playable URL field
    val resolvedUrl: String? get() = mediaUrl?.takeIf { it.isNotBlank() } ?: url

    /**
     * The status must be exactly "ready". If mediaUrl is blank, resolvedUrl falls back to url, and
     * isReady is false if that is also blank or null.
     */
    val isReady: Boolean get() = status == "ready" && !resolvedUrl.isNullOrBlank()
    /**
     * Any other status, or "ready" without a URL, is neither ready nor final.
     */
    val isFinal: Boolean get() = status == "unavailable"
}
