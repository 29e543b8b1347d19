/*
 * Draws one row of a TV choice list in a lazy list, picking the item by index from the list it was
 * built with. The row is a focusable card that passes its item to onSelect when clicked and shows
 * the item's text from label. It marks the currently selected item with an orange focus color and
 * a check icon.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selection is decided by equality, so if no entry equals selected, no row is marked.
 */
class TvPeekChoiceItem<T>(
    private val items: List<T>,
    private val selected: T,
    private val onSelect: (T) -> Unit,
    private val label: (T) -> String,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index lies outside items.
        val item = items[index]
        val isSelected = item == selected
        // Keying remember on onSelect and item keeps one click lambda across recompositions until
        // either of them changes.
        TvFocusableCard(
            onClick = remember(onSelect, item) { { onSelect(item) } },
            modifier = Modifier
                .fillMaxWidth()
                .height(39.dp),
            focusColor = if (isSelected) tvOrange else tvBlue,
        ) { _ ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = label(item),
                    color = tvText,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                if (isSelected) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = "선택됨",
                        tint = tvOrange,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}
