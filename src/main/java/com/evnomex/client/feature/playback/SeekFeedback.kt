package com.evnomex.client.feature.playback

/**
 * One seek acknowledgement for the player overlay: the direction, the label to show, and a
 * [generation] counter distinguishing successive presses.
 */
internal data class SeekFeedback(
    val forward: Boolean,
    val label: String,
    val generation: Int
)
