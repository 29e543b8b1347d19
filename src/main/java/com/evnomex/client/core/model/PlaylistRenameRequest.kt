/*
 * Request body carrying only the new name when renaming a playlist.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistRenameRequest(
    val name: String,
)
