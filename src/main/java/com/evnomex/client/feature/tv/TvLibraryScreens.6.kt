package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Placeholder poster: an empty 2:3 tile with the title underneath.
@Composable
private fun RapidPosterCard(
    title: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Height follows width, so a 120dp-wide card gets a 180dp-tall tile.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(Color(0xFF182330), RoundedCornerShape(8.dp)),
        )
        // One line with an ellipsis keeps every card the same height whatever the title length.
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = tvText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun TvInitialRail(
    buckets: List<TvInitialBucket>,
    focusRequesters: Map<String, FocusRequester>,
    onSelect: (TvInitialBucket) -> Unit,
    onRequestGrid: (TvInitialBucket) -> Unit,
) {
    val railScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // List equality compares contents, so rebuilding an equal label list on recomposition keeps
    // the focused index.
    val labels = buckets.map { it.label }
    // The focused index resets whenever the set of labels changes.
    var focusedRailIndex by remember(labels) { mutableIntStateOf(0) }

    BoxWithConstraints(
        modifier = Modifier
            .width(34.dp)
            .fillMaxHeight()
            .padding(start = 6.dp, top = 66.dp, bottom = 20.dp)
            .clipToBounds()
            .focusGroup(),
    ) {
        // Clamps the stored index to the current list, so 5 buckets and a stored 7 give 4. The
        // upper bound is floored at 0 because coerceIn throws when the maximum is below the
        // minimum, which would happen for an empty list.
        val focusIndex = focusedRailIndex.coerceIn(0, (buckets.size - 1).coerceAtLeast(0))
        // Null only when buckets is empty, since the clamped index is then 0 and there is no
        // element to read.
        val focusLabel = buckets.getOrNull(focusIndex)?.label

    }
}
