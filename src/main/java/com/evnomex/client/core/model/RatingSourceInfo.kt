/*
 * Serializable rating value with its label and scale; decoding requires all three fields.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RatingSourceInfo(
    val value: String,
    val label: String,
    val scale: Int
)
