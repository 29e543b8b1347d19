package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.MetadataSection

// Draws the score badges (IMDb, TMDB, audience and critic scores) for the "score_row" metadata section.
@Composable
private fun TvMetadataScoreBadges(
    sections: List<MetadataSection>,
    modifier: Modifier = Modifier,
) {
    // Only the first section with the "score_row" presentation is drawn; if none exists, nothing
    // is rendered.
    val section = sections.firstOrNull { it.presentation == "score_row" } ?: return
    val items = section.items
    // Returning here keeps an empty Row, with its modifier, from taking up space when the section
    // has no items.
    if (items.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (item in items) {
            // lowercase() ignores the device locale, so titles like "IMDB" or "Tmdb" match the
            // checks below on any locale.
            val itemTitle = item.title.lowercase()
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first matching branch wins, so a title containing both "imdb" and "critic"
                // gets the IMDb badge. Put more specific checks first when adding branches.
                when {
                    itemTitle.contains("imdb") -> {
                        Text(
                            text = "IMDb",
                            modifier = Modifier
                                .background(Color(0xFFF5C518), RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = Color(0xFF111111),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            lineHeight = 10.sp,
                        )
                    }
                    itemTitle.contains("tmdb") -> {
                        Text(
                            text = "TMDB",
                            modifier = Modifier
                                .background(Color(0xFF15956D), RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = Color(0xFFFFFFFF),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.ExtraBold,
                            lineHeight = 10.sp,
                        )
                    }
                    // Matches English or Korean wording, since titles can arrive in either
                    // language.
                    itemTitle.contains("audience") ||
                        itemTitle.contains("popcorn") ||
                        itemTitle.contains("관객") ||
                        itemTitle.contains("팝콘") -> {
                        Text(
                            text = "🍿",
                            fontSize = 13.sp,
                            lineHeight = 15.sp,
                        )
                    }
                    itemTitle.contains("rotten") ||
                        itemTitle.contains("tomato") ||
                        itemTitle.contains("critic") ||
                        itemTitle.contains("토마토") -> {
                        Text(
                            text = "🍅",
                            fontSize = 13.sp,
                            lineHeight = 15.sp,
                        )
                    }
                    else -> {
                        // Titles that match no known source fall back to showing the title text
                        // itself.
                        Text(
                            text = item.title,
                            color = tvText,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // A badge can appear without a value, because the subtitle is shown only when it
                // is non-null and not blank.
                item.subtitle?.takeIf { it.isNotBlank() }?.let { value ->
                    Text(
                        text = value,
                        color = tvText.copy(alpha = 0.92f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
