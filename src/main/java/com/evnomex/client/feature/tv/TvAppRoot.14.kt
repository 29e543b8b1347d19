package com.evnomex.client.feature.tv

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TvSidebarDestinationItem(
    entry: TvDestination,
    index: Int,
    expanded: Boolean,
    selectedIndex: Int,
    navigationFocus: List<FocusRequester>,
    contentFocusRequester: FocusRequester?,
    focusEnabled: Boolean,
    onFocus: () -> Unit,
    onSelect: (TvDestination) -> Unit,
) {
    // Libraries of type "tv" or "live_tv" get the live TV icon, and any library is labelled with
    // its own name. Unlisted destinations get an empty label.
    val (icon, label) = when {
        entry == TvDestination.Home -> Icons.Filled.Home to "홈"
        entry == TvDestination.Search -> Icons.Filled.Search to "검색"
        entry is TvDestination.Library -> {
            (if (entry.library.type in setOf("tv", "live_tv")) Icons.Filled.LiveTv else Icons.Filled.VideoLibrary) to entry.library.name
        }
        entry == TvDestination.Playlist -> Icons.AutoMirrored.Filled.PlaylistPlay to "재생목록"
        entry == TvDestination.AllLibraries -> Icons.Filled.VideoLibrary to "모든 라이브러리"
        entry == TvDestination.Settings -> Icons.Filled.Settings to "설정"
        else -> Icons.Filled.VideoLibrary to ""
    }
    // Selection is decided by list position, not by comparing destinations.
    val selected = index == selectedIndex
    // Remembered per entry and callback so the item keeps the same lambda across recompositions.
    // The log line is built only when the MaruFocus tag is enabled at DEBUG.
    val onFocusSidebarDestination = remember(entry, onFocus) {
        {
            if (Log.isLoggable("MaruFocus", Log.DEBUG)) {
                Log.d("MaruFocus", "sidebar=${sidebarDestinationKey(entry)}")
            }
            onFocus()
            Unit
        }
    }
    // navigationFocus must hold a requester for every index, or this throws. At the first and last
    // item getOrNull yields null, which SidebarItem turns into Cancel.
    SidebarItem(
        icon = icon,
        label = label,
        expanded = expanded,
        selected = selected,
        onFocus = onFocusSidebarDestination,
        itemFocusRequester = navigationFocus[index],
        upFocusRequester = navigationFocus.getOrNull(index - 1),
        downFocusRequester = navigationFocus.getOrNull(index + 1),
        contentFocusRequester = contentFocusRequester,
        focusEnabled = focusEnabled,
        onClick = remember(entry, onSelect) { { onSelect(entry) } },
    )
}

/**
 * Detail, show and season pages log under their library's key, so focus logs read as the sidebar
 * entry the page belongs to.
 */
private fun sidebarDestinationKey(destination: TvDestination): String = when (destination) {
    TvDestination.Home -> "home"
    TvDestination.Search -> "search"
    is TvDestination.Library -> "library:${destination.library.federatedId}"
    is TvDestination.MovieDetail -> "library:${destination.library.federatedId}"
    is TvDestination.ShowDetail -> "library:${destination.library.federatedId}"
    is TvDestination.Season -> "library:${destination.library.federatedId}"
    TvDestination.Playlist -> "playlist"
    TvDestination.AllLibraries -> "all-libraries"
    TvDestination.Settings -> "settings"
    else -> "detail"
}

@Composable
private fun SidebarItem(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    expanded: Boolean,
    selected: Boolean,
    onFocus: () -> Unit,
    itemFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    downFocusRequester: FocusRequester?,
    contentFocusRequester: FocusRequester?,
    focusEnabled: Boolean,
    onClick: () -> Unit,
) {
    // Keyed on every captured value so the focus rules are rebuilt only when a neighbour, the
    // content target or focusEnabled changes. When focusEnabled is false, the item cannot take
    // focus at all.
    val sidebarFocusProperties = remember(upFocusRequester, focusEnabled, downFocusRequester, contentFocusRequester) {
        { focusProperties: FocusProperties ->
            focusProperties.canFocus = focusEnabled
            // At either end of the list, focus is kept from leaving the sidebar vertically.
            if (upFocusRequester == null) {
                focusProperties.up = FocusRequester.Cancel
            } else {
                focusProperties.up = upFocusRequester
            }
            if (downFocusRequester == null) {
                focusProperties.down = FocusRequester.Cancel
            } else {
                focusProperties.down = downFocusRequester
            }
            // Without a content requester, right keeps the default spatial search rather than
            // being cancelled.
            if (contentFocusRequester != null) {
                focusProperties.right = contentFocusRequester
            }
            Unit
        }
    }
    // Only gaining focus reports back; losing focus is ignored.
    val onFocusChanged = remember(onFocus) { { focused: Boolean -> if (focused) onFocus() } }
    // The card never uses its own selected state. The current destination shows only through an
    // orange border instead of blue.
    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .focusRequester(itemFocusRequester)
            .focusProperties(sidebarFocusProperties),
        isSelected = false,
        borderColor = if (selected) tvOrange else tvBlue,
        onFocusChanged = onFocusChanged,
    ) { focused ->
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, tint = if (focused) tvText else tvSecondary, modifier = Modifier.size(15.dp))
            // When collapsed, only the icon shows.
            if (expanded) {
                Text(
                    label,
                    color = if (focused) tvText else tvSecondary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 11.2.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
