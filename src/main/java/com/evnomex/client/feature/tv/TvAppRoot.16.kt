package com.evnomex.client.feature.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.FederatedLibrary
import kotlinx.coroutines.delay

// Overlay that lists every federated library, de-duplicated by id and sorted by name,
// with a back handler and initial focus on the first entry.
@Composable
private fun TvAllLibrariesOverlay(
    libraries: List<FederatedLibrary>,
    onDismiss: () -> Unit,
    onSelect: (FederatedLibrary) -> Unit,
) {
    // Ids must be unique because they are the LazyColumn keys. Ties on name fall back to id, so
    // the order is stable.
    val sortedLibraries = remember(libraries) {
        libraries
            .distinctBy { it.federatedId }
            .sortedWith(compareBy({ it.name }, { it.federatedId }))
    }
    // The requesters are rebuilt only when the id sequence changes, so entry i always pairs with
    // sortedLibraries[i].
    val focusRequesters = remember(sortedLibraries.map { it.federatedId }) {
        List(sortedLibraries.size) { FocusRequester() }
    }

    BackHandler(onBack = onDismiss)
    LaunchedEffect(sortedLibraries) {
        // Let the list lay out before focusing its first entry.
        delay(60)
        // requestFocus throws if the item isn't attached yet, so the failure is swallowed.
        // firstOrNull covers an empty list.
        focusRequesters.firstOrNull()?.let { firstItem -> runCatching { firstItem.requestFocus() } }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB8000000)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(360.dp)
                .background(Color(0xFF080D14))
                .padding(horizontal = 18.dp, vertical = 22.dp)
                .focusGroup()
                .onPreviewKeyEvent { event ->
                    when (event.type) {
                        // Left and Right KeyDown are consumed so focus cannot leave the panel
                        // sideways. Key-up events and other keys pass through.
                        KeyEventType.KeyDown -> when (event.key) {
                            Key.DirectionLeft, Key.DirectionRight -> true
                            else -> false
                        }
                        else -> false
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "모든 라이브러리", color = tvText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The count comes after de-duplication, so it can be lower than libraries.size.
            Text(
                text = "접근 가능한 라이브러리 ${sortedLibraries.size}개",
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                color = tvMuted,
                fontSize = 12.sp
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                itemsIndexed(
                    sortedLibraries,
                    key = { _, library -> library.federatedId }
                ) { index, library ->
                    val nextRequester = focusRequesters.getOrNull((index + 1).coerceAtMost(focusRequesters.lastIndex))
                    // The first item's previous is itself, like the last item's next on the line
                    // above, so Up/Down stop at the ends instead of leaving the list.
                    val previousRequester = focusRequesters.getOrNull((index - 1).coerceAtLeast(0))
                    TvLibraryMenuItem(
                        library = library,
                        selected = false,
                        onSelect = { onSelect(library) },
                        focusRequester = focusRequesters.getOrNull(index),
                        nextFocusRequester = nextRequester,
                        previousFocusRequester = previousRequester
                    )
                }
            }
        }
    }
}
