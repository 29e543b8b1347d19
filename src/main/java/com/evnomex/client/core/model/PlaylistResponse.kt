/*
 * Holds a playlist payload decoded with kotlinx.serialization, grouping movie, show, episode and
 * planned-movie entries in separate lists.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to null or an empty list; updatedAt stays
 * an undecoded string.
 */
@Serializable
data class PlaylistResponse(
    val id: Long? = null,
    val name: String? = null,
    val movies: List<PlaylistMovieItem> = emptyList(),
    val shows: List<PlaylistShowItem> = emptyList(),
    val episodes: List<PlaylistEpisodeItem> = emptyList(),
    @SerialName("planned_movies") val plannedMovies: List<PlannedMovieItem> = emptyList(),
    @SerialName("updated_at") val updatedAt: String? = null,
)
