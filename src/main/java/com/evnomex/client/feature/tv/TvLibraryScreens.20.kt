package com.evnomex.client.feature.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evnomex.client.core.model.MetadataItem
import com.evnomex.client.di.AppGraph

// A TV metadata card; its content depends on the card's presentation and
// whether the item has an image.
@Composable
private fun TvMetadataCard(
    item: MetadataItem,
    presentation: String,
    selected: Boolean,
    graph: AppGraph,
    federatedId: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    val width = metadataCardWidth(presentation)
    // Keyed on presentation, title and subtitle so a card slot reused for a different item starts
    // with a fresh scroll position rather than the previous item's.
    val reviewScrollState = remember(presentation, item.title, item.subtitle) { ScrollState(0) }
    var focused by remember { mutableStateOf(false) }
    // Also scrolls back to the top whenever those keys change, so a text_card always opens at its
    // first line.
    LaunchedEffect(presentation, item.title, item.subtitle) { reviewScrollState.scrollTo(0) }
    // A null, empty or whitespace-only URL counts as no image.
    val hasImage = !item.imageUrl.isNullOrBlank()
    val border = when {
        focused || selected -> tvCyan
        // Image cards other than person_row and video_row get no border, and poster_row is among
        // them. Focus or selection, checked above, still draws the cyan border.
        hasImage && presentation !in setOf("person_row", "video_row") -> Color.Transparent
        hasImage -> Color.White.copy(alpha = 0.14f)
        else -> tvPanelBorder
    }
    TvFocusableCard(
        selected = selected,
        modifier = Modifier
            .width(width)
            .height(metadataCardHeight(presentation, hasImage))
            .onFocusChanged { focused = it.isFocused }
            .semantics { this.selected = selected },
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = if (hasImage && presentation !in setOf("person_row", "video_row", "poster_row")) Color.Transparent else Color.White.copy(alpha = 0.052f),
        focusColor = if (presentation == "player_card") Color.Transparent else Color.White.copy(alpha = 0.105f),
        border = BorderStroke(1.dp, border),
        focusRequester = focusRequester,
    ) { _ ->
        if (hasImage && presentation !in setOf("person_row", "video_row", "poster_row")) {
            // Fit with padding keeps the whole image visible inside the card instead of cropping
            // it.
            AsyncImage(
                model = imageUrl(graph, federatedId, item.imageUrl),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 9.dp),
                contentScale = ContentScale.Fit,
            )
        } else if (presentation in setOf("person_row", "video_row", "poster_row")) {
            // Full-bleed image with a darkened bottom strip holding title and subtitle
            Box(Modifier.fillMaxSize()) {
                // person_row, video_row and poster_row always use this full-bleed layout, whether
                // or not hasImage is true.
                AsyncImage(
                    model = imageUrl(graph, federatedId, item.imageUrl),
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Drawn after the image so the 55dp gradient sits on top and darkens its bottom
                // edge behind the text.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(55.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f))
                            )
                        )
                )
                // Drawn last so the title and subtitle sit above the gradient.
                Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                    Text(
                        item.title,
                        color = tvText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // A null subtitle drops the line. An empty string still renders a blank line.
                    item.subtitle?.let {
                        Text(
                            it,
                            color = tvMuted,
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
        } else {
            // Only text_card scrolls and top-aligns. Other presentations center their text
            // vertically in the fixed-height card.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp)
                    .then(if (presentation == "text_card") Modifier.verticalScroll(reviewScrollState) else Modifier),
                verticalArrangement = if (presentation == "text_card") Arrangement.Top else Arrangement.Center,
            ) {
                // A text_card shows the full title; every other presentation truncates it to one
                // line.
                Text(
                    item.title,
                    color = if (presentation == "text_card") tvCyan else tvText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (presentation == "text_card") Int.MAX_VALUE else 1,
                )
                item.subtitle?.let {
                    // The line count is unlimited, but only a text_card can scroll to text past
                    // the card's height.
                    Text(
                        it,
                        modifier = Modifier.padding(top = 6.dp),
                        color = tvMuted,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
    }
}
