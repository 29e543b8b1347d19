package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

/**
 * Cloud-direct advertisement shape.
 */
@Serializable
data class CloudDirectAdvertDto(
    val available: Boolean = false,
    val endpoint: String? = null,
)
