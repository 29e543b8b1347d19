/*
 * Reply to a playlist add; absent JSON fields take the defaults shown.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistVideoAddResponse(
    val ok: Boolean = true,
    val added: Boolean = true,
    val duplicate: Boolean = false,
)
