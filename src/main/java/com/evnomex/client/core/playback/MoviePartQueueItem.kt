/*
 * Value holder for one queue entry: part ID, index, optional title, item IDs.
 */
package com.evnomex.client.core.playback

data class MoviePartQueueItem(
    val partId: Long,
    val partIndex: Int,
    val title: String?,
    val itemId: Long,
    val viewItemId: Long?,
)
