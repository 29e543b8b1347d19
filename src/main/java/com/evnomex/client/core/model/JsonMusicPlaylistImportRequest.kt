/*
 * Serializable request holding the playlist as a raw JSON tree, so any JSON shape is accepted; the
 * playlist field is required.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class JsonMusicPlaylistImportRequest(
    val playlist: JsonElement,
)
