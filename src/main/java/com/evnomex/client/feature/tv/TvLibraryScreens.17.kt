package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.di.AppGraph

/**
 * Show detail page: a header of title, facts and badges, a row of season cards, then any metadata
 * sections that are not score rows. Values from current, when loaded, win over those from show.
 */
@Composable
fun BoxScope.TvShowDetail(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    current: MovieDetail?,
    preferredSeasonId: Long?,
    seasonsState: MutableState<List<Season>>,
    representativeSourceState: MutableState<PlaybackSource?>,
    errorState: MutableState<String?>,
    seasonListState: LazyListState,
    preferredSeasonFocus: FocusRequester,
    firstMetadataFocus: FocusRequester,
    onBack: () -> Unit,
    onOpenSeason: (Season, Int, Long?) -> Unit,
    onContentFocused: () -> Unit,
    onFilter: (String, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    onOpenMedia: (String, String, String, String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 36.dp, vertical = 22.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        DetailBackButton(onBack = onBack)
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 172.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.widthIn(max = 600.dp).padding(top = 8.dp)) {
                Text(current?.title ?: show.title, color = tvText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                // Null facts are dropped and at most three genres are kept, e.g. 2019, "15" and
                // ["Drama", "Crime"] give "2019  ·  15  ·  Drama, Crime".
                val facts = listOfNotNull(show.year?.toString(), current?.contentRatingLabel, current?.genres?.take(3)?.joinToString(", "))
                Row(
                    modifier = Modifier.padding(top = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (facts.isNotEmpty()) Text(facts.joinToString("  ·  "), color = tvMuted)
                    if (current?.preferredDub == true) TvDubBadge()
                    // An empty list is passed while no representative source is known.
                    TvMediaBadges(listOfNotNull(representativeSourceState.value))
                }
                current?.metadataSections?.let {
                    TvMetadataScoreBadges(it, modifier = Modifier.padding(top = 7.dp))
                }
                // Nothing is drawn when neither current nor show has a summary.
                val summary = current?.summary ?: show.summary
                if (summary != null) {
                    TvExpandableSummary(summary, modifier = Modifier.padding(top = 10.dp), lineHeightSp = 20)
                }
                // The error is shown in the header, so it stays visible whether or not any seasons
                // loaded.
                errorState.value?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 12.dp),
                        color = tvOrange,
                    )
                }
            }
        }
        Text("시즌", color = tvText, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(bottom = 8.dp))
        // Seasons are still loading while the list is empty and no error was reported.
        if (seasonsState.value.isEmpty() && errorState.value == null) {
            Box(Modifier.height(210.dp), contentAlignment = Alignment.TopStart) { TvLoading("시즌 불러오는 중…") }
        } else {
            // Also reached when an error is set and the list is empty, giving an empty row under
            // the error text instead of a spinner.
            LazyRow(
                modifier = Modifier,
                state = seasonListState,
                contentPadding = PaddingValues(start = 3.dp, top = 0.dp, end = 40.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // Keying by season id ties each card's state and focus to its season when the list
                // changes, so ids must be unique; LazyRow rejects duplicate keys.
                itemsIndexed(
                    seasonsState.value,
                    key = { _, season -> season.id },
                ) { seasonIndex, season ->
                    TvSeasonPreviewCard(
                        graph = graph,
                        library = library,
                        show = show,
                        season = season,
                        modifier = Modifier
                            .then(
                                if (season.id == preferredSeasonId) {
                                    // Only the card matching preferredSeasonId carries this
                                    // requester. When the id is null or matches no season, no card
                                    // is attached to it.
                                    Modifier.focusRequester(preferredSeasonFocus)
                                } else {
                                    Modifier
                                },
                            )
                            .onFocusChanged { focusState ->
                                if (focusState.isFocused) onContentFocused()
                            },
                        onClick = { onOpenSeason(season, seasonIndex, preferredSeasonId) },
                    )
                }
            }
        }
        // Score rows are already shown as badges next to the title.
        current?.metadataSections
            ?.filterNot { it.presentation == "score_row" }
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                // These spacers appear only when at least one non-score section remains.
                Spacer(Modifier.height(8.dp))
                TvMetadataSections(graph, library.federatedId, it, firstMetadataFocus, onFilter, onActorPpkey, onOpenMedia)
                Spacer(Modifier.height(30.dp))
            }
    }
}
