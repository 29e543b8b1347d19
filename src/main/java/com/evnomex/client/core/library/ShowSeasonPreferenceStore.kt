/*
 * Remembers, per profile, library and show, which season and episode were last picked, in a
 * private SharedPreferences file. Every key starts with the prefix built by key, so a show's
 * season entry and its per-season episode entries share that prefix and stay apart across
 * profiles. A stored value of zero or below reads back as null, because 0 is the default for a
 * missing entry.
 */
package com.evnomex.client.core.library

import android.content.Context
import android.content.SharedPreferences

class ShowSeasonPreferenceStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("show_season_prefs", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing was stored or the stored id is not positive.
     */
    fun selectedSeason(activeServerId: Long?, federatedId: String?, libraryId: Long, showId: Long): Long? {
        return prefs.getLong(key(activeServerId, federatedId, libraryId, showId), 0L).takeIf { it > 0L }
    }

    fun setSelectedSeason(activeServerId: Long?, federatedId: String?, libraryId: Long, showId: Long, seasonId: Long) {
        // apply writes to disk in the background, but later reads see the new value at once.
        prefs.edit().putLong(key(activeServerId, federatedId, libraryId, showId), seasonId).apply()
    }

    fun selectedEpisode(activeServerId: Long?, federatedId: String?, libraryId: Long, showId: Long, seasonId: Long): Long? {
        return prefs.getLong(
            episodeKey(activeServerId, federatedId, libraryId, showId, seasonId),
            0L,
        ).takeIf { it > 0L }
    }

    fun selectedEpisodeNumber(activeServerId: Long?, federatedId: String?, libraryId: Long, showId: Long, seasonId: Long): Int? {
        return prefs.getInt(
            episodeNumberKey(activeServerId, federatedId, libraryId, showId, seasonId),
            0,
        ).takeIf { it > 0 }
    }

    fun setSelectedEpisode(
        activeServerId: Long?,
        federatedId: String?,
        libraryId: Long,
        showId: Long,
        seasonId: Long,
        episodeId: Long,
        episodeNumber: Int?,
    ) {
        prefs.edit()
            .putLong(episodeKey(activeServerId, federatedId, libraryId, showId, seasonId), episodeId)
            .apply {
                // This block is Kotlin's apply on the editor; the trailing apply() saves the edit.
                // A null or non-positive number leaves any earlier stored number for this season
                // in place.
                if (episodeNumber != null && episodeNumber > 0) {
                    putInt(
                        episodeNumberKey(activeServerId, federatedId, libraryId, showId, seasonId),
                        episodeNumber,
                    )
                }
            }
            .apply()
    }

    fun setPreferredEpisodeNumber(
        activeServerId: Long?,
        federatedId: String?,
        libraryId: Long,
        showId: Long,
        seasonId: Long,
        episodeNumber: Int,
    ) {
        // Ignores non-positive numbers, which the read side would treat as absent anyway.
        if (episodeNumber <= 0) return
        prefs.edit()
            .putInt(episodeNumberKey(activeServerId, federatedId, libraryId, showId, seasonId), episodeNumber)
            .apply()
    }

    private fun key(activeServerId: Long?, federatedId: String?, libraryId: Long, showId: Long): String {
        // A non-blank federatedId is the profile; otherwise local plus the server id, with 0 for a
        // null server. For example, null, null, 3, 7 gives local:0:3:7.
        val profile = federatedId?.ifBlank { null } ?: "local:${activeServerId ?: 0L}"
        return "$profile:$libraryId:$showId"
    }

    /**
     * Extends the show key, for example local:0:3:7:season:9:episode.
     */
    private fun episodeKey(
        activeServerId: Long?,
        federatedId: String?,
        libraryId: Long,
        showId: Long,
        seasonId: Long,
    ): String = key(activeServerId, federatedId, libraryId, showId) + ":season:$seasonId:episode"

    private fun episodeNumberKey(
        activeServerId: Long?,
        federatedId: String?,
        libraryId: Long,
        showId: Long,
        seasonId: Long,
    ): String = key(activeServerId, federatedId, libraryId, showId) + ":season:$seasonId:episode-number"
}
