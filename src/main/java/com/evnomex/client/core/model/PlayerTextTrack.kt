/*
 * Pairs a player track id with an optional language and a label; selected defaults to false.
 */
package com.evnomex.client.core.model

data class PlayerTextTrack(
    val playerTrackId: String,
    val lang: String?,
    val label: String,
    val selected: Boolean = false,
)
