package com.evnomex.client.feature.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.model.Season

@Composable
internal fun TvSeasonEpisodesScreen(
    tvSeriesId: String,
) {
    // All state here is keyed on tvSeriesId, so opening another series discards the previous
    // series' values instead of carrying them over.
    var detail by remember(tvSeriesId) { mutableStateOf<MovieDetail?>(null) }
    var seasons by remember(tvSeriesId) { mutableStateOf<List<Season>>(emptyList()) }
    // rememberSaveable keeps the chosen season and jump flag across configuration changes and
    // process recreation; the plain remember values here are lost and start again from their
    // initial values.
    var selectedSeasonId by rememberSaveable(tvSeriesId) { mutableStateOf(0L) }
    var episodes by remember(tvSeriesId) { mutableStateOf<List<Episode>>(emptyList()) }
    var loading by remember(tvSeriesId) { mutableStateOf(true) }
    var error by remember(tvSeriesId) { mutableStateOf("") }
    var showJump by rememberSaveable(tvSeriesId) { mutableStateOf(false) }
    var versionEpisode by remember(tvSeriesId) { mutableStateOf<Episode?>(null) }
    var versionOptions by remember(tvSeriesId) { mutableStateOf<List<PlaybackVersionOption>>(emptyList()) }
    var episodeProgress by remember(tvSeriesId) { mutableStateOf<Map<Long, ProgressDto>>(emptyMap()) }
    var episodePlaylistIds by remember(tvSeriesId) { mutableStateOf<Map<Long, Long>>(emptyMap()) }
    var actionMessage by remember(tvSeriesId) { mutableStateOf("") }
    var jumpTargetIndex by remember(tvSeriesId) { mutableIntStateOf(0) }
    var restoreEpisodeIndex by remember(tvSeriesId) { mutableIntStateOf(0) }
}
