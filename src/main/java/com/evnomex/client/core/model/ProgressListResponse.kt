/*
 * Serializable list of progress entries; a missing items field decodes as empty.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProgressListResponse(
    val items: List<ProgressDto> = emptyList()
)
