package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable content of a sidebar item: a highlighted row with an accent bar, an icon,
// and an optional label that appears when the sidebar is expanded.
@Composable
private fun BoxScope.TvFocusableCardContent(
    selected: Boolean,
    focused: Boolean,
    expanded: Boolean,
    icon: ImageVector,
    label: String,
) {
    // Focus takes precedence over selection, so a focused selected item shows the white highlight,
    // not the orange one.
    val background = when { focused -> Color.White.copy(alpha = 0.15f); selected -> tvOrange.copy(alpha = 0.10f); else -> Color.Transparent }
    Row(modifier = Modifier.fillMaxSize().background(background, RoundedCornerShape(7.dp)).padding(horizontal = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        // The bar keeps its width even when transparent, so the icon does not shift as focus
        // moves. Selection wins over focus for its colour.
        Box(modifier = Modifier.width(3.dp).height(19.dp).background(if (!focused && !selected) Color.Transparent else if (selected) tvOrange else tvBlue, RoundedCornerShape(2.dp)))
        // The label doubles as the content description, so the item stays described while
        // collapsed and the text is hidden.
        Icon(icon, label, tint = if (selected) tvOrange else tvText, modifier = Modifier.padding(start = 7.dp).size(17.dp))
        // The weight makes the text take only the remaining width, so long labels are cut with an
        // ellipsis.
        if (expanded) Text(label, color = tvText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.padding(start = 9.dp).weight(1f))
    }
}
