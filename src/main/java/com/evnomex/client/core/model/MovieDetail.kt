/*
 * Holds a movie's detail record decoded from snake_case JSON keys, with defaults for absent
 * fields, and derives a runtime label from the duration in seconds.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MovieDetail(
    val title: String? = null,
    val summary: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("art_url") val artUrl: String? = null,
    val year: Int? = null,
    val tagline: String? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    @SerialName("content_rating_label") val contentRatingLabel: String? = null,
    val genres: List<String> = emptyList(),
    @SerialName("metadata_sections") val metadataSections: List<MetadataSection> = emptyList(),
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    val parts: List<MoviePart> = emptyList(),
    @SerialName("theme_url") val themeUrl: String? = null,
    @SerialName("episode_sort_order") val episodeSortOrder: String = "oldest_first",
    @SerialName("preferred_dub") val preferredDub: Boolean = false,
) {
    /** Duration as hours and minutes, or null when unknown or not positive. */
    val runtimeLabel: String?
        get() {
            // Fractional seconds are dropped by toLong, so a zero, negative or missing duration
            // yields null.
            val total = durationSec?.toLong()?.takeIf { it > 0 } ?: return null
            val h = total / 3600
            // For example, 5400.9 seconds becomes 5400, giving h=1 and m=30 and the label "1시간
            // 30분"; 59 seconds gives "0분", since the hours part is skipped when zero.
            val m = (total % 3600) / 60
            return buildString {
                if (h > 0) append("${h}시간 ")
                append("${m}분")
            }
        }
}
