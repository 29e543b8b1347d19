package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.SubtitleTrack
import com.evnomex.client.core.network.Outcome

/**
 * Attachable subtitle tracks for a Part. Empty list is the valid "no subtitles" answer; a failure
 * maps to a typed [com.evnomex.client.core.network.AppError].
 */
interface SubtitleRepository {
    /**
     * Only partId is required. The token and view ids stay null when the caller has none to pin.
     */
    suspend fun tracks(
        partId: Long,
        federatedId: String? = null,
        playbackContextToken: String? = null,
        libraryViewId: Long? = null,
        viewItemId: Long? = null
    ): Outcome<List<SubtitleTrack>>
}
