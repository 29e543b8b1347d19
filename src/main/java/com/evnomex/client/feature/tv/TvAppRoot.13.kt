package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun tvSidebarHasFocus(sidebarHasFocus: MutableState<Boolean>): Boolean =
    sidebarHasFocus.value

private fun setTvSidebarHasFocus(sidebarHasFocus: MutableState<Boolean>, value: Boolean) {
    sidebarHasFocus.value = value
}

/**
 * Returns the bare dp number as a Float, with the unit dropped.
 */
private fun tvSidebarWidth(width: State<Dp>): Float =
    width.value.value

// Library entries follow the two fixed destinations at the top of the sidebar.
@Composable
private fun LazyItemScope.tvSidebarLibraryItem(
    entries: List<TvDestination>,
    expanded: Boolean,
    selectedIndex: Int,
    navigationFocus: List<FocusRequester>,
    contentFocusRequester: FocusRequester,
    focusEnabled: Boolean,
    onFocus: () -> Unit,
    onSelect: (Int) -> Unit,
    sidebarHasFocus: MutableState<Boolean>,
    libraryIndex: Int
) {
    // Offset past the two fixed destinations, so library index 0 reads entries[2]; entries must
    // hold at least libraryIndex + 3 items or this throws.
    val index = libraryIndex + 2
    TvSidebarDestinationItem(
        entries[index],
        index,
        expanded,
        selectedIndex,
        navigationFocus,
        contentFocusRequester,
        focusEnabled && (tvSidebarHasFocus(sidebarHasFocus) || index == selectedIndex),
        onFocus,
        onSelect
    )
}

@Composable
private fun SidebarAccount(accountName: String, expanded: Boolean) {
    // Trimming keeps a leading space from becoming the initial, so "  ann" shows "A"; an empty or
    // blank name shows "?".
    val initial = accountName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(tvBlue.copy(alpha = 0.90f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(text = initial, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // When collapsed, only the 24 dp circle is shown.
        if (expanded) {
            // Weight takes the remaining row width, so a long name ellipsizes on one line.
            Text(
                text = accountName,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                color = tvText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
