package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortSelection
import com.evnomex.client.core.library.SortDirection

// Library browse header: the title row with its count and kind label,
// and the filter, sort and clear focus cards.
@Composable
private fun TvLibraryBrowseHeader(
    title: String,
    count: Int,
    isShow: Boolean,
    canClear: Boolean,
    filter: LibraryBrowseFilter,
    sort: LibrarySortSelection,
    initialFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    sortFocusRequester: FocusRequester,
    clearFocusRequester: FocusRequester,
    onContentFocused: () -> Unit,
    onOpenFilters: () -> Unit,
    onOpenSort: () -> Unit,
    onClear: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 82.dp, bottom = 1.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title is one line capped at 600dp and ellipsized, so a long title cannot
                    // push the count out of the row.
                    Text(
                        text = title,
                        color = tvText,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .height(38.dp)
                            .widthIn(max = 600.dp),
                    )
                    // The count is shown as given, so zero reads "0개".
                    Text(
                        text = "${count}개",
                        color = tvMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .padding(start = 12.dp, top = 2.dp),
                    )
                }
                Text(
                    text = if (isShow) "TV 쇼" else "영화",
                    color = tvMuted,
                    fontSize = 11.sp,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TvFocusableCard(
                onClick = onOpenFilters,
                modifier = Modifier
                    .width(112.dp)
                    .height(34.dp)
                    .focusRequester(initialFocusRequester)
                    .focusProperties { left = sidebarFocusRequester; up = FocusRequester.Cancel },
                onFocused = { if (it) onContentFocused() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.FilterList, contentDescription = null, tint = tvText, modifier = Modifier.size(16.dp))
                    // With no active filters the label is plain "필터"; otherwise the count is
                    // appended, so two active filters read "필터 2".
                    Text(
                        text = if (filter.isEmpty()) "필터" else "필터 ${filter.activeCount}",
                        color = tvText,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
            TvFocusableCard(
                onClick = onOpenSort,
                modifier = Modifier
                    .width(188.dp)
                    .height(34.dp)
                    .focusRequester(sortFocusRequester)
                    .focusProperties { up = FocusRequester.Cancel },
                onFocused = { if (it) onContentFocused() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Sort, contentDescription = null, tint = tvText, modifier = Modifier.size(16.dp))
                    Text(sort.order.label, color = tvText, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
                    // Any direction other than ASC shows the down arrow.
                    Text(
                        if (sort.direction == SortDirection.ASC) "  ↑" else "  ↓",
                        color = tvCyan,
                        fontSize = 12.sp,
                    )
                }
            }
            // The weighted spacer takes the leftover width, pushing the clear card to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            // The clear card and its requester are attached only while canClear is true, so
            // clearFocusRequester must be requested only then.
            if (canClear) {
                TvFocusableCard(
                    onClick = onClear,
                    modifier = Modifier
                        .size(34.dp)
                        .focusRequester(clearFocusRequester)
                        .focusProperties { left = sortFocusRequester; up = FocusRequester.Cancel },
                    cornerRadius = 17.dp,
                    outlineColor = tvOrange,
                    onFocused = { if (it) onContentFocused() },
                ) {
                    Box(modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}
