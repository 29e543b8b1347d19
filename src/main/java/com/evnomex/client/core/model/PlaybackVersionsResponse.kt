/*
 * Wrapper for a list of playback version options; a missing options key decodes as empty.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackVersionsResponse(
    val options: List<PlaybackVersionOption> = emptyList(),
)
