package com.evnomex.client.feature.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackSource

@Composable
private fun DetailBackButton(onBack: () -> Unit) {
    // A radius of half the 38dp size makes the button a circle.
    TvFocusableCard(
        onClick = onBack,
        modifier = Modifier.size(38.dp),
        cornerRadius = 19.dp,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("←", color = TvText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun TvActionButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    width: Dp = 122.dp,
    compactWhenIdle: Boolean = false,
    active: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onFocused: (Boolean) -> Unit = {},
    onClick: () -> Unit,
) {
    // Set from the card's focus callback; it drives both the animated width and whether the label
    // shows.
    var focused by remember { mutableStateOf(false) }
    val actionWidth by animateDpAsState(
        targetValue = if (compactWhenIdle && !focused) {
            42.dp
        } else {
            width
        },
        animationSpec = tween(
            durationMillis = 130,
        ),
        label = "tvActionWidth",
    )
    TvFocusableCard(
        onClick = onClick,
        onLongClick = onLongClick,
        onFocusChanged = {
            focused = it
            onFocused(it)
        },
        focusedBorder = TvOrange,
        modifier = modifier
            .width(actionWidth)
            .height(42.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label stays the content description, so the action keeps its name even when its
            // text is hidden.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (active) TvCyan else TvText,
                modifier = Modifier.size(22.dp),
            )
            // Same condition as the width target: a collapsed, unfocused button drops the label
            // and shows only the 22dp icon in 42dp. The label is hidden or shown at once while the
            // width takes 130 ms to animate.
            if (!(compactWhenIdle && !focused)) {
                Text(
                    text = label,
                    color = TvText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 7.dp),
                )
            }
        }
    }
}

/**
 * A null detail or one with no parts gives an empty list. Otherwise there is one source per part,
 * in part order.
 */
private fun MovieDetail?.orEmptyPartsAsSources(): List<PlaybackSource> =
    (this?.parts ?: emptyList()).map { part -> part.toPlaybackSource() }
