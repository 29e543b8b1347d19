/*
 * Records a playback position and duration for one item part as a data class, so instances compare
 * and copy by field values.
 */
package com.evnomex.client.core.model

/**
 * Only the first six fields are required; synced starts false and every later field defaults to
 * null.
 */
data class PlaybackProgress(
    val itemId: Long,
    val partId: Long,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val updatedAtMs: Long,
    val synced: Boolean = false,
    val state: String? = null,
    val federatedId: String? = null,
    val playbackContextToken: String? = null,
    val clientSessionId: String? = null,
    val libraryViewId: Long? = null,
    val viewItemId: Long? = null,
    val watchedMs: Long? = null
)
