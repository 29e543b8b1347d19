package com.evnomex.client.core.playback

import com.evnomex.client.core.model.Episode

/** Orders episodes by season, then episode number, then id; missing numbers sort last. */
fun List<Episode>.ascendingForPlayback(): List<Episode> =
    sortedWith(
        compareBy<Episode> { it.seasonNumber ?: Int.MAX_VALUE }
            .thenBy { it.episodeNumber ?: Int.MAX_VALUE }
            .thenBy { it.id },
    )
