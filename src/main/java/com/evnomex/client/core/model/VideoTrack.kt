package com.evnomex.client.core.model

/** A video track offered by the player, with its label, optional pixel height and selection state. */
data class VideoTrack(
    val playerTrackId: String,
    val label: String,
    val heightPx: Int?,
    val selected: Boolean = false,
)
