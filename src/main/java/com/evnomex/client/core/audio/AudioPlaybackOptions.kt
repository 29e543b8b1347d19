/*
 * Serializable playback settings: a shuffle flag and an integer repeat mode.
 */
package com.evnomex.client.core.audio

import kotlinx.serialization.Serializable

/**
 * Decoding uses the defaults for any absent field.
 */
@Serializable
data class AudioPlaybackOptions(
    val shuffle: Boolean = false,
    val repeatMode: Int = 0,
)
