/*
 * Serializable playback hints, where software decoding (prefer_software_decode) defaults to off
 * and scope and reason may be absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientPlaybackHintsDto(
    @SerialName("prefer_software_decode") val preferSoftwareDecode: Boolean = false,
    val scope: String? = null,
    val reason: String? = null,
)
