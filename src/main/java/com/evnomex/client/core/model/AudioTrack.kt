/*
 * Describes one audio track; selected defaults to false unless set.
 */
package com.evnomex.client.core.model

data class AudioTrack(
    val playerTrackId: String,
    val lang: String?,
    val label: String,
    val channels: Int?,
    val selected: Boolean = false,
)
