/*
 * Holds serializable continue-watching items; an absent items field decodes as an empty list.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingResponse(
    val items: List<ContinueWatchingItem> = emptyList(),
)
