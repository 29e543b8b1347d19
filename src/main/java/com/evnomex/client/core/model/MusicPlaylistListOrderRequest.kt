/*
 * Wraps an ordered list of MusicPlaylistRef items in one serializable object.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MusicPlaylistListOrderRequest(
    val items: List<MusicPlaylistRef>,
)
