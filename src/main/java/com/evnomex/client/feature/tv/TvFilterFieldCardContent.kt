/*
 * Draws a filter field card's content as one centred row. The field's label is kept to one line,
 * and a selected-value count sits at the right edge only while the count is above zero.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evnomex.client.core.model.FilterFieldValues

@Composable
internal fun BoxScope.TvFilterFieldCard(field: FilterFieldValues, selectedCount: Int, focused: Boolean) {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left over after the count, which pins the count to
        // the right edge.
        Text(field.label, modifier = Modifier.weight(1f), color = TvText, fontSize = 12.sp, maxLines = 1)
        // A count of zero or less draws nothing, so a field with no picks shows only its label.
        if (selectedCount > 0) {
            Text(selectedCount.toString(), color = TvOrange, fontSize = 11.sp)
        }
    }
}
