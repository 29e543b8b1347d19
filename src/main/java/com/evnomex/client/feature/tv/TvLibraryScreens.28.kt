package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.MetadataSection
import kotlin.collections.IndexedValue
import kotlin.comparisons.compareBy

@Composable
private fun BoxWithConstraintsScope.TvExpandableSummaryContent(
    text: String,
    lineHeightSp: Int
) {
    val availableWidth = maxWidth
    // A new text or width collapses the summary again.
    var expanded by remember(text, availableWidth) { mutableStateOf(false) }
    // Null means not yet measured. Keying on text and width makes a new text or width start a
    // fresh measurement.
    var exceedsFiveLines by remember(text, availableWidth) { mutableStateOf<Boolean?>(null) }
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text,
            color = TvText.copy(alpha = 0.90f),
            fontSize = 14.sp,
            lineHeight = lineHeightSp.sp,
            maxLines = if (expanded) Int.MAX_VALUE else if (exceedsFiveLines == true) 3 else 5,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { result ->
                // Overflow is measured only once, against the initial five-line limit.
                if (exceedsFiveLines == null) {
                    // The first layout runs with maxLines 5 because the flag is still null. Once
                    // it is true, the collapsed text shrinks to 3 lines, so later layouts would
                    // report overflow against 3 and must not overwrite the flag.
                    exceedsFiveLines = result.hasVisualOverflow
                }
            }
        )
        // Text that fits in five lines gets no toggle.
        if (exceedsFiveLines == true) {
            TvFocusableCard(
                { expanded = !expanded },
                Modifier.padding(top = 5.dp).width(58.dp).height(22.dp),
                backgroundColor = TvBlue
            ) { _ ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Text(if (expanded) "접기" else "펼치기", color = TvText, fontWeight = FontWeight.Bold, fontSize = 9.sp)
                    Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(13.dp), tint = TvText)
                }
            }
        }
    }
}

/**
 * Sections with no items are dropped, then sorted by rank with the input index as tie-breaker. For
 * example, A(rank 2), B(rank 1), C(rank 2) become B, A, C.
 */
private fun orderedTvMetadataSections(sections: List<MetadataSection>): List<MetadataSection> =
    sections.filter { it.items.isNotEmpty() }
        .withIndex()
        .sortedWith(
            compareBy<IndexedValue<MetadataSection>>(
                { tvMetadataSectionRank(it.value) },
                { it.index }
            )
        )
        .map { it.value }
