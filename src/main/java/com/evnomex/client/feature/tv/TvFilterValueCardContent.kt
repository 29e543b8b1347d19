/*
 * Draws a filter value card's content as one centred row. The value's label takes the free width,
 * and a check icon in the accent colour follows it only when the value is picked.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.TvFilterValueCard(
    label: String,
    picked: Boolean,
    focused: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) with a one-line ellipsis makes a long label end in "…" instead of pushing the
        // check icon out of the row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = TvText,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (picked) {
            // The contentDescription gives screen readers a spoken label for the check mark.
            Icon(
                Icons.Filled.Check,
                contentDescription = "선택됨",
                modifier = Modifier.size(16.dp),
                tint = TvOrange,
            )
        }
    }
}
