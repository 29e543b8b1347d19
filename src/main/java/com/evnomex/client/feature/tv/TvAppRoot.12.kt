package com.evnomex.client.feature.tv

import android.view.KeyEvent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.evnomex.client.core.model.FederatedLibrary

@Composable
private fun TvSidebar(
    libraries: List<FederatedLibrary>,
    accountName: String,
    destination: TvDestination,
    expanded: Boolean,
    focusEnabled: Boolean,
    onFocus: () -> Unit,
    selectedFocusRequester: FocusRequester,
    allLibrariesFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester?,
    onSelect: (TvDestination) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    var sidebarHasFocus by remember { mutableStateOf(false) }
    val width by animateDpAsState(
        targetValue = if (expanded) 210.dp else 54.dp,
        label = "sidebar-width",
    )
    // The order is fixed and the slices below depend on it: Search at 0, Home at 1, libraries at 2
    // until 2 + libraries.size, then AllLibraries and Settings. With three libraries, AllLibraries
    // sits at 5 and Settings at 6.
    val destinations = remember(libraries) {
        listOf(TvDestination.Search, TvDestination.Home) +
            libraries.map(::sidebarDestination) +
            listOf(TvDestination.AllLibraries, TvDestination.Settings)
    }
    val destinationKeys = destinations.map(::sidebarDestinationKey)
    // Keyed on the destination keys, so requesters are replaced only when that key list changes.
    val destinationFocusRequesters = remember(destinationKeys) {
        destinations.map { FocusRequester() }
    }
    val exactSelectedIndex = destinations.indexOfFirst {
        sidebarDestinationKey(it) == sidebarDestinationKey(destination)
    }
    val allLibrariesIndex = destinations.indexOf(TvDestination.AllLibraries)
    // Library, detail and season screens without their own entry highlight AllLibraries. A Library
    // whose key matches an entry keeps that entry.
    val effectiveSelectedIndex = when {
        exactSelectedIndex >= 0 -> exactSelectedIndex
        destination is TvDestination.Library ||
            destination is TvDestination.MovieDetail ||
            destination is TvDestination.ShowDetail ||
            destination is TvDestination.Season -> allLibrariesIndex
        else -> -1
    }
    // The selected item takes the shared selectedFocusRequester so the caller can send focus back
    // to it. AllLibraries gets its own shared requester only when it is not the selected item,
    // because the first branch wins. When effectiveSelectedIndex is -1, no item holds
    // selectedFocusRequester.
    val sidebarFocusRequesters = destinations.indices.map { index ->
        when (index) {
            effectiveSelectedIndex -> selectedFocusRequester
            allLibrariesIndex -> allLibrariesFocusRequester
            else -> destinationFocusRequesters[index]
        }
    }

    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .onFocusChanged { sidebarHasFocus = it.hasFocus }
            .focusGroup()
            .onPreviewKeyEvent { event ->
                // D-pad right leaves the sidebar and moves into the content.
                if (contentFocusRequester != null &&
                    event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    // If content cannot take focus, fall back to normal directional search. The
                    // event is consumed either way, so items never see a right press. Only
                    // ACTION_DOWN is handled; key-up passes through.
                    if (!contentFocusRequester.requestFocus()) {
                        focusManager.moveFocus(FocusDirection.Right)
                    }
                    true
                } else {
                    false
                }
            }
            .background(Color(0xF2080D14))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SidebarAccount(
            accountName = accountName,
            expanded = expanded,
        )
        Spacer(Modifier.height(3.dp))
        destinations.take(2).forEachIndexed { index, value ->
            TvSidebarDestinationItem(
                destination = value,
                index = index,
                expanded = expanded,
                selectedIndex = effectiveSelectedIndex,
                focusRequesters = sidebarFocusRequesters,
                contentFocusRequester = contentFocusRequester,
                focusEnabled = focusEnabled && (sidebarHasFocus || index == effectiveSelectedIndex),
                onFocus = onFocus,
                onSelect = onSelect,
            )
            if (index < 1) Spacer(Modifier.height(1.dp))
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 0.dp, top = 7.dp, end = 0.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            items(libraries.size) { index ->
                val libraryIndex = index + 2
                TvSidebarDestinationItem(
                    destination = destinations[libraryIndex],
                    index = libraryIndex,
                    expanded = expanded,
                    selectedIndex = effectiveSelectedIndex,
                    focusRequesters = sidebarFocusRequesters,
                    contentFocusRequester = contentFocusRequester,
                    focusEnabled = focusEnabled &&
                        (sidebarHasFocus || libraryIndex == effectiveSelectedIndex),
                    onFocus = onFocus,
                    onSelect = onSelect,
                )
            }
        }
        destinations.drop(2 + libraries.size).forEachIndexed { index, value ->
            val destinationIndex = index + 2 + libraries.size
            TvSidebarDestinationItem(
                destination = value,
                index = destinationIndex,
                expanded = expanded,
                selectedIndex = effectiveSelectedIndex,
                focusRequesters = sidebarFocusRequesters,
                contentFocusRequester = contentFocusRequester,
                focusEnabled = focusEnabled &&
                    (sidebarHasFocus || destinationIndex == effectiveSelectedIndex),
                onFocus = onFocus,
                onSelect = onSelect,
            )
            // Adds space between the trailing items but not after the last. With three libraries
            // the limit is 6 - 5 = 1, so only index 0 gets a spacer.
            if (index < destinations.lastIndex - (2 + libraries.size)) Spacer(Modifier.height(1.dp))
        }
    }
}
