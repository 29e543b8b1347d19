package com.evnomex.client.feature.tv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.FilterFieldValues
import com.evnomex.client.core.model.languageDisplayName
import com.evnomex.client.core.model.sortedLanguageValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun railItems(
buckets: List<TvInitialBucket>,
itemHeight: Dp,
onRequestGrid: (TvInitialBucket) -> Unit,
focusRequesters: Map<String, FocusRequester>,
focusedRailIndex: MutableIntState,
fitsWithoutScrolling: Boolean,
itemHeightPx: Float,
scrollState: ScrollState,
viewportHeightPx: Float,
scope: CoroutineScope,
onSelect: (TvInitialBucket) -> Unit,
) {
buckets.forEachIndexed { index, bucket ->
var railFocused by remember(bucket.label) { mutableStateOf(false) }
// A label with no requester gets no focusRequester modifier, so it is only reachable by normal
// focus movement.
val requester = focusRequesters[bucket.label]
Box(
modifier = Modifier
  .fillMaxWidth()
  .height(itemHeight)
  .onPreviewKeyEvent { event ->
  // D-pad left is consumed here; only the first key-down hands off to the grid.
  if (event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT) {
    // Only the first key-down calls onRequestGrid, so holding left does not re-request the grid on
    // every auto-repeat.
    if (event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN && event.nativeKeyEvent.repeatCount == 0) {
      onRequestGrid(bucket)
    }
    // Every left event, including key-up and repeats, is consumed so default focus traversal never
    // moves focus left out of the rail.
    true
  } else {
    false
  }
}
  .then(requester?.let { Modifier.focusRequester(it) } ?: Modifier)
  .onFocusChanged {
  railFocused = it.isFocused
  if (it.isFocused) focusedRailIndex.intValue = index
  // When every rail item fits, focus changes never scroll.
  if (it.isFocused && !fitsWithoutScrolling) {
    val targetOffset = scrollOffsetFor(fitsWithoutScrolling, itemHeightPx, scrollState, viewportHeightPx, index)
    // Skips launching an animation when the rail is already at the target offset.
    if (targetOffset != scrollState.value) {
      scope.launch { scrollState.animateScrollTo(targetOffset) }
    }
  }
}
  .clickable { onSelect(bucket) },
contentAlignment = Alignment.Center,
) {
Text(
text = bucket.label,
  color = if (railFocused) TvOrange else TvText.copy(alpha = 0.82f),
  fontSize = 10.sp,
  fontWeight = if (railFocused) FontWeight.ExtraBold else FontWeight.SemiBold,
  lineHeight = 11.sp,
  maxLines = 1,
)
}
}
}

private fun tvFilterOptions(field: FilterFieldValues): List<Pair<String, String>> =
when (field.key) {
  "rating" -> field.ratingSources.flatMap { source ->
  val thresholds = if (source.scale >= 100) listOf(90, 80, 70, 60, 50) else listOf(9, 8, 7, 6, 5)
  // Builds a "value:gte:threshold" key for each threshold, e.g. threshold 8 gives "src:gte:8" for
  // a source valued "src".
  thresholds.map { threshold ->
  "${source.value}:gte:$threshold" to "${source.label} ${threshold}점 이상"
}
}
  "dub", "subtitle_lang", "audio_lang" -> field.values.sortedLanguageValues().map {
  // Falls back to the uppercased code when no display name is known.
  it to (languageDisplayName(it) ?: it.uppercase())
}
  else -> field.values.map { it to it }
}
