package com.evnomex.client.core.model

/**
 * In primaryPartId, missing size, resolution class or bitrate count as zero, full ties keep the
 * earlier source, and empty sources give null.
 */
data class Movie(
    val id: Long,
    val title: String,
    val year: Int?,
    val thumbUrl: String?,
    val artUrl: String?,
    val summary: String?,
    val contentRating: Int?,
    val sources: List<PlaybackSource>,
    val libraryViewId: Long? = null,
    val viewItemId: Long? = null,
    val sortTitle: String? = null,
    val addedAt: String? = null,
) {
    /** Part id of the largest playback source, compared by file size, then resolution class, then bitrate. */
    val primaryPartId: Long?
        get() = sources.maxWithOrNull(
            compareBy<PlaybackSource>(
                { it.fileSize ?: 0L },
                { PlaybackSource.normalizedResolutionClass(it) ?: 0 },
                { it.bitrateBps ?: 0L },
            ),
        )?.partId
}
