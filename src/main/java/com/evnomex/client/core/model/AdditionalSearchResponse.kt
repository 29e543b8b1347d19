/*
 * Wraps the result sections, and a missing sections key decodes as an empty list.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalSearchResponse(
    val sections: List<AdditionalSearchSection> = emptyList(),
)
