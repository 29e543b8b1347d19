/*
 * Serializable request carrying a new music playlist's name, which is required because it has no
 * default.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateMusicPlaylistRequest(
    val name: String,
)
