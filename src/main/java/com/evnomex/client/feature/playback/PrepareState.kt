package com.evnomex.client.feature.playback

import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.network.AppError

/**
 * Playback-spec preparation state:
 * - [Preparing] — nothing settled yet.
 * - [Ready] — a playback spec is available.
 * - [Error] — preparation failed.
 */
sealed interface PrepareState {
    /**
     * As a data object, Preparing gets a stable equals and readable toString for state
     * comparisons.
     */
    data object Preparing : PrepareState
    data class Ready(val spec: PlaybackSpec) : PrepareState
    data class Error(val error: AppError) : PrepareState
}
