package com.evnomex.client.feature.tv

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.CoroutineScope

// Content of the movie detail screen drawn over the cinematic background: title, metadata,
// summary, action buttons and metadata sections.
@Composable
private fun BoxScope.TvMovieDetailContent(
    current: MovieDetail?,
    detailScrollState: ScrollState,
    errorState: MutableState<String?>,
    onBack: () -> Unit,
    movie: Movie,
    decidedBadgeSourceState: MutableState<PlaybackSource?>,
    progressState: MutableState<ProgressDto?>,
    versionsState: MutableState<List<PlaybackVersionOption>>,
    playFocusRequester: FocusRequester,
    scope: CoroutineScope,
    graph: AppGraph,
    library: FederatedLibrary,
    showVersionsState: MutableState<Boolean>,
    context: Context,
    decidedPlaybackInfoState: MutableState<PlaybackSource?>,
    onPlay: (MovieDetail?, Movie, PlaybackSource?) -> Unit,
    playlistItemIdState: MutableState<Long?>,
    playlistMessageState: MutableState<String?>,
    onFilter: (String, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    onOpenMedia: (String, String, String, String) -> Unit,
) {
    // The loading view shows only while there is neither a detail nor an error. If the load
    // failed, the screen still renders from the list `movie` and shows the error text further
    // down.
    if (current == null && errorState.value == null) {
        TvLoading()
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 38.dp, top = 12.dp, end = 38.dp, bottom = 18.dp)
            .widthIn(max = 920.dp)
            .verticalScroll(detailScrollState),
    ) {
        DetailBackButton(onBack)
        Spacer(Modifier.height(6.dp))
        // Detail fields win when present, and the list `movie` fills in otherwise. The summary
        // below follows the same rule.
        Text(
            text = current?.title ?: movie.title,
            color = tvText,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )
        // Missing values are dropped, so the dot separator appears only between parts that exist.
        // For example, with only a year and a runtime the row shows those two joined by one dot.
        val metaParts = listOfNotNull(
            movie.year?.toString(),
            current?.contentRatingLabel,
            current?.runtimeLabel,
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (metaParts.isNotEmpty()) {
                Text(metaParts.joinToString("  ·  "), color = tvMuted, fontSize = 13.sp)
            }
            if (current?.preferredDub == true) {
                TvDubBadge()
            }
            // A source already decided for playback replaces the whole badge set. Until then,
            // badges cover every movie source plus the detail's parts, and `current` may still be
            // null here.
            TvMediaBadges(
                decidedBadgeSourceState.value?.let { listOf(it) }
                    ?: (movie.sources + current.orEmptyPartsAsSources())
            )
        }
        current?.metadataSections?.let { sections ->
            TvMetadataScoreBadges(sections, Modifier.padding(top = 5.dp))
        }
        (current?.summary ?: movie.summary)?.let { summary ->
            TvExpandableSummary(summary, Modifier.padding(top = 8.dp), 19)
        }
        // Offer "resume" once at least a minute has been watched and the movie isn't finished.
        val resume = (progressState.value?.positionMs ?: 0L) >= 60_000L &&
            progressState.value?.completed != true
        // The part for progress updates falls back in this order: first version, primary part,
        // saved progress, first detail part. It stays null when none of these exist.
        val partId = versionsState.value.firstOrNull()?.partId
            ?: movie.primaryPartId
            ?: progressState.value?.partId
            ?: current?.parts?.firstOrNull()?.partId
        Row(
            modifier = Modifier.padding(top = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A click plays with the decided source. A long press opens version selection instead.
            TvActionButton(
                if (resume) "이어보기" else "재생",
                Icons.Filled.PlayArrow,
                Modifier.focusRequester(playFocusRequester),
                onLongClick = { selectVersionAction(scope, versionsState, graph, movie, library, showVersionsState) },
            ) { playAction(context, current, decidedPlaybackInfoState, onPlay, movie) }
            // The label, icon and selected state all follow `completed`, so this button shows and
            // flips the watched state.
            TvActionButton(
                if (progressState.value?.completed == true) "시청 완료 취소" else "시청 완료로 표시",
                if (progressState.value?.completed == true) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircle,
                width = 168.dp,
                toggle = true,
                selected = progressState.value?.completed == true,
            ) { progressAction(partId, movie, current, library, scope, playlistMessageState, progressState, graph) }
            // A non-null playlist item id means the movie is already in the playlist, so the
            // button removes it.
            TvActionButton(
                if (playlistItemIdState.value == null) "재생목록 추가" else "재생목록 삭제",
                Icons.Filled.PlaylistAdd,
                width = 156.dp,
                toggle = true,
                selected = playlistItemIdState.value != null,
            ) { playlistAction(movie, library, scope, graph, playlistItemIdState, playlistMessageState) }
            // Progress and playlist actions both write this message. It is kept to one ellipsized
            // line so the button row height stays fixed.
            playlistMessageState.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 4.dp)
                        .widthIn(max = 280.dp),
                    color = tvCyan,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        errorState.value?.let { message ->
            Text(message, modifier = Modifier.padding(top = 14.dp), color = tvOrange)
        }
        // Sections with presentation "score_row" are left out here, while the full list goes to
        // the score badges above. When nothing remains, the spacers are skipped too.
        current?.metadataSections
            ?.filter { it.presentation != "score_row" }
            ?.takeIf { it.isNotEmpty() }
            ?.let { sections ->
                Spacer(Modifier.height(12.dp))
                TvMetadataSections(
                    graph,
                    library.federatedId,
                    sections,
                    onFilter = onFilter,
                    onActorPpkey = onActorPpkey,
                    onOpenMedia = onOpenMedia,
                )
                Spacer(Modifier.height(22.dp))
            }
    }
}
