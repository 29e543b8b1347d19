/*
 * Holds one row of the TV track panel, with its state and click action.
 */
package com.evnomex.client.feature.playback

internal data class TvTrackPanelEntry(
    val key: String,
    val label: String,
    val value: String? = null,
    val selected: Boolean = false,
    val preferred: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
