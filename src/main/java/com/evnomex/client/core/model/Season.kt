/*
 * Serializable season record whose optional JSON fields default to null when absent, while
 * episode_count defaults to 0.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * displaySeasonNo prefers baseSeasonNo, then index, then 1; for example, a null baseSeasonNo with
 * index 2 gives 2, and both null gives 1.
 */
@Serializable
data class Season(
    val id: Long,
    val title: String? = null,
    @SerialName("index_") val index: Int? = null,
    @SerialName("base_season_no") val baseSeasonNo: Int? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("episode_count") val episodeCount: Int = 0,
    val guid: String? = null,
) {
    /** Display-friendly season number. */
    val displaySeasonNo: Int get() = baseSeasonNo ?: index ?: 1
}
