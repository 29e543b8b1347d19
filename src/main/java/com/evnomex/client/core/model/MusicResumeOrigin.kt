/*
 * Declares a kotlinx-serializable record whose required type string is joined by six optional
 * fields that become null when absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps playlistId, presetKey and contentVersion to snake_case keys, while the other
 * properties keep their Kotlin names.
 */
@Serializable
data class MusicResumeOrigin(
    val type: String,
    @SerialName("playlist_id") val playlistId: Long? = null,
    @SerialName("preset_key") val presetKey: String? = null,
    val code: String? = null,
    val name: String? = null,
    val position: Int? = null,
    @SerialName("content_version") val contentVersion: Long? = null,
)
