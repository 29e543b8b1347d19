/*
 * Serializable description of where an audio queue came from, defaulting to a track origin with
 * every other field null.
 */
package com.evnomex.client.core.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioQueueContext(
    val originType: String = "track",
    val playlistId: Long? = null,
    val presetKey: String? = null,
    val originCode: String? = null,
    val originName: String? = null,
    val contentVersion: Long? = null,
)
