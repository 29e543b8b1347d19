/*
 * Carries a serializable health status string, which is empty when the key is absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String = ""
)
