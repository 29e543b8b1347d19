/*
 * Serializable hint naming the next episode; only episodeId is required, while title, season and
 * episode numbers default to null when absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NextEpisodeHint(
    @SerialName("episode_id") val episodeId: Long,
    val title: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
)
