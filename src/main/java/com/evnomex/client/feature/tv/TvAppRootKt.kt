/*
 * Renders the Live TV landing page with a title, a subtitle and one focusable card holding a
 * message that no library is open to this user. On first composition it moves focus to that card
 * through the caller's initialFocusRequester. Pressing left from the card goes to the sidebar's
 * requester, and onContentFocused runs only when the card gains focus.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Live TV landing screen with its heading, note and a focusable card.
@Composable
internal fun TvLiveLibraryLanding(
    initialFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    onContentFocused: () -> Unit,
) {
    // Move focus to the card shortly after the screen appears.
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once each time the screen enters composition, and the
        // short wait gives the card time to attach initialFocusRequester before focus is
        // requested.
        delay(100)
        initialFocusRequester.requestFocus()
    }
    CinematicBackground(null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 36.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Live TV", color = tvText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(text = "이 계정에 공유된 Live TV", modifier = Modifier.padding(top = 5.dp), color = tvMuted, fontSize = 13.sp)
            // Height comes before the top padding, so the 20dp gap sits inside the 58dp box and
            // leaves 38dp for the card itself.
            TvFocusableCard(
                onClick = {},
                modifier = Modifier
                    .width(360.dp)
                    .height(58.dp)
                    .padding(top = 20.dp)
                    .focusRequester(initialFocusRequester)
                    .focusProperties { left = sidebarFocusRequester },
                focusColor = tvOrange,
                onFocused = { if (it) onContentFocused() },
            ) {
                Text("이 사용자에게 공개된 라이브러리가 없습니다", color = tvText, fontSize = 16.sp)
            }
        }
    }
}
