/*
 * Serializable value pairing a type string with a key string; neither has a default, so both are
 * required.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MusicPlaylistRef(val type: String, val key: String)
