/*
 * Serializable subtitle details in which every field may be absent and defaults to null.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoSubtitleInfoDto(
    val language: String? = null,
    val source: String? = null,
    val delivery: String? = null,
)
