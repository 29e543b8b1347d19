/*
 * Carries a search entry to add; only title is required, and the other fields have defaults.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization maps imageUrl to the image_url key.
 */
@Serializable
data class AdditionalSearchAddRequest(
    val title: String,
    val year: Int? = null,
    val summary: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    val score: Int = 0
)
