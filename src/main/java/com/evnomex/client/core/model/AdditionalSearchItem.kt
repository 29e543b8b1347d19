/*
 * Describes one search result read from JSON, where any field left out falls back to its default.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key image_url fills imageUrl.
 */
@Serializable
data class AdditionalSearchItem(
    val id: String,
    val title: String,
    val year: Int? = null,
    val summary: String = "",
    @SerialName("image_url")
    val imageUrl: String = "",
    val score: Int = 0,
    val selected: Boolean = false,
)
