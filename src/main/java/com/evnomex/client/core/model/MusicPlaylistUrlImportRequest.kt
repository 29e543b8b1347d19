/*
 * Wraps one playlist URL in a class that kotlinx.serialization can encode and decode.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MusicPlaylistUrlImportRequest(
    val url: String,
)
