/*
 * Serializable model of a partly played item, mapped from snake_case JSON keys, with derived
 * properties for an identity key, a display title and a card poster. federatedId is transient, so
 * decoding always leaves it null and any other value must be set in code.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ContinueWatchingItem(
    @SerialName("content_progress_key") val contentProgressKey: String? = null,
    @SerialName("metadata_item_id") val metadataItemId: Long,
    val type: String = "movie",
    val title: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    val subtitle: String? = null,
    @SerialName("part_id") val partId: Long,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("library_view_name") val libraryViewName: String? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    @SerialName("position_ms") val positionMs: Long = 0L,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val percent: Double = 0.0,
    @SerialName("last_played_at") val lastPlayedAt: String? = null,
    @SerialName("audio_track") val audioTrack: String? = null,
    @SerialName("subtitle_id") val subtitleId: Long? = null,
    @SerialName("show_id") val showId: Long? = null,
    @SerialName("show_title") val showTitle: String? = null,
    @SerialName("show_thumb_url") val showThumbUrl: String? = null,
    @SerialName("season_id") val seasonId: Long? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("season_title") val seasonTitle: String? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("next_episode_hint") val nextEpisodeHint: NextEpisodeHint? = null,
    @Transient val federatedId: String? = null,
) {
    // Missing parts fall back to "local" or 0, so a key is always built. For example, federatedId
    // null, libraryViewId 5, viewItemId null and metadataItemId 42 give "local:5:0:42".
    val sourceKey: String
        get() {
            val scope = federatedId ?: "local"
            val libraryRef = libraryViewId ?: 0L
            val viewRef = viewItemId ?: 0L
            return "$scope:$libraryRef:$viewRef:$metadataItemId"
        }

    val displayTitle: String
        get() = if (type == "episode" && showTitle != null) {
            // Episodes with a show title join it to the episodeDisplayTitle result with a middle
            // dot, and show the show title alone when that result is blank.
            val episodeTitle = episodeDisplayTitle(title, episodeNumber, "")
            if (episodeTitle.isBlank()) showTitle else "$showTitle · $episodeTitle"
        } else {
            // Other items use title, or a fixed fallback string when it is null.
            title ?: "재생 항목"
        }

    // Only posterUrl is used here; thumbUrl is not used as a fallback.
    val cardPosterUrl: String?
        get() = posterUrl
}
