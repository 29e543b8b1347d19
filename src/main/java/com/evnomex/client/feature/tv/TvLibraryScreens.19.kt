package com.evnomex.client.feature.tv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.evnomex.client.core.model.LocalCredit
import com.evnomex.client.core.model.MetadataItem
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the action attached to a metadata item.
internal fun openTvMetadataSection(
    item: MetadataItem,
    scope: CoroutineScope,
    graph: AppGraph,
    federatedId: String,
    onFilter: (String, String) -> Unit,
    onOpenMedia: (String, Long, Long, String) -> Unit,
    onActorPpkey: (String, String) -> Unit,
    personLoading: MutableState<Boolean>,
    personDetail: MutableState<PersonDetailResponse?>,
    previewUrl: MutableState<String?>,
) {
    val action = item.action ?: return
    // Blank values count as missing, so these actions do nothing unless play_preview can still
    // resolve a URL through refreshUrl.
    val value = action.value?.takeIf { it.isNotBlank() }
    when (action.type) {
        "filter" -> value?.let { onFilter(it, item.title) }
        "open_media" -> value?.let { parseMetadataMediaRef(it) }?.let { (media, view, metadata) ->
            onOpenMedia(media, view, metadata, item.title)
        }
        "open_person" -> value?.toLongOrNull()?.let { id ->
            scope.launch {
                personLoading.value = true
                val result = graph.movieRepository.personDetail(id, federatedId)
                // Any non-Ok outcome clears the person detail rather than keeping a previous one.
                personDetail.value = (result as? Outcome.Ok)?.value
                personLoading.value = false
            }
        }
        "actor_ppkey" -> value?.let { onActorPpkey(it, item.title) }
        "play_preview" -> scope.launch {
            // A refreshUrl takes precedence over the stored value; if the refresh yields null, the
            // stored value is used instead.
            val resolved = action.refreshUrl?.let { graph.refreshExtraVideo(it, federatedId) } ?: value
            if (resolved.isNullOrBlank()) return@launch
            // The resolved value goes through imageUrl, and the raw value is kept when that
            // returns null.
            previewUrl.value = imageUrl(graph, federatedId, resolved) ?: resolved
        }
    }
}

// Closes the person detail and opens the selected credit.
private fun openLocalCredit(
    onOpenMedia: (String, Long, Long, String) -> Unit,
    credit: LocalCredit,
    libraryViewId: Long,
    personDetail: MutableState<PersonDetailResponse?>,
) {
    personDetail.value = null
    // The escaped string is the fallback title when the credit has none.
    onOpenMedia(credit.mediaType, libraryViewId, credit.metadataItemId, credit.title ?: "\uc81c\ubaa9 \uc5c6\uc74c")
}

private fun parseMetadataMediaRef(value: String): Triple<String, Long, Long>? {
    val parts = value.split('/')
    // Expects "type/viewId/metadataId", e.g. "movie/12/345" gives ("movie", 12, 345); another
    // segment count, another type or a non-numeric id gives null.
    if (parts.size != 3 || parts[0] !in setOf("movie", "show")) return null
    return Triple(parts[0], parts[1].toLongOrNull() ?: return null, parts[2].toLongOrNull() ?: return null)
}

@Composable
fun TvMetadataCard(
    graph: AppGraph,
    federatedId: String,
    presentation: String,
    item: MetadataItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hasImage = !item.imageUrl.isNullOrBlank()
    val reviewScroll = rememberScrollState()
    val size = when {
        // Row presentations always use their own size; other presentations use this table only
        // when there is no image.
        !hasImage || presentation in setOf("person_row", "video_row", "poster_row") -> when (presentation) {
            "person_row" -> 100.dp to 154.dp
            "video_row", "poster_row" -> 190.dp to 122.dp
            "text_card" -> 330.dp to 220.dp
            else -> 170.dp to 58.dp
        }
        else -> 150.dp to 66.dp
    }
    // D-pad up/down scrolls the review text; the event is consumed only if the scroll moved.
    val cardModifier = if (presentation == "text_card") {
        modifier.onPreviewKeyEvent { event ->
            val native = event.nativeKeyEvent
            val delta = when (native.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> 58f
                AndroidKeyEvent.KEYCODE_DPAD_UP -> -58f
                else -> null
            }
            if (native.action == AndroidKeyEvent.ACTION_DOWN && delta != null) {
                val before = reviewScroll.value
                reviewScroll.dispatchRawDelta(delta)
                // At either scroll edge the key is not consumed, so D-pad focus can move on to
                // neighbouring cards.
                reviewScroll.value != before
            } else false
        }
    } else modifier
    TvFocusableCard(modifier = cardModifier.width(size.first).height(size.second), onClick = onClick) { focused ->
        TvMetadataCardContent(hasImage, presentation, graph, federatedId, item, reviewScroll, focused)
    }
}
