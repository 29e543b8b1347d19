package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.model.episodeDisplayTitle
import com.evnomex.client.core.model.watchedFraction
import com.evnomex.client.di.AppGraph

// Episode card inside a focusable TV card: thumbnail with play badge, title, summary,
// dub tag and a watched-progress bar along the bottom edge.
@Composable
private fun EpisodeCard(
    graph: AppGraph,
    episode: Episode,
    federatedId: String?,
    progress: ProgressDto?,
    onPlay: () -> Unit,
) {
    // The whole card handles onPlay; focused only changes the title size from 13sp to 14sp.
    TvFocusableCard(onClick = onPlay) { focused ->
        Box(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .width(150.dp)
                        .fillMaxHeight()
                ) {
                    AsyncImage(
                        model = imageUrl(graph, federatedId, episode.thumbUrl),
                        contentDescription = episodeDisplayTitle(episode),
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF1C2834)),
                        contentScale = ContentScale.Crop
                    )
                    // Darkens the thumbnail toward its right edge, where it meets the text column.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))
                                )
                            )
                    )
                    // The play badge is decorative, since clicks go to the card, not this box.
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .size(30.dp)
                            .background(Color.Black.copy(alpha = 0.68f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = "재생", tint = Color.White)
                    }
                }
                // weight(1f) gives the text whatever width the 150dp thumbnail and the optional
                // dub tag leave.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 13.dp)
                ) {
                    // The number prefix appears only when episodeNumber is non-null, e.g. 3 and
                    // "Pilot" give "3.  Pilot"; the title stays on one line.
                    Text(
                        text = (episode.episodeNumber?.let { "$it.  " } ?: "") + episodeDisplayTitle(episode),
                        color = tvText,
                        fontSize = if (focused) 14.sp else 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A null summary drops the line and its top padding; an empty one still takes
                    // the padding.
                    episode.summary?.let { summary ->
                        Text(
                            summary,
                            modifier = Modifier.padding(top = 4.dp),
                            color = tvMuted,
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                if (episode.preferredDub) {
                    Text(
                        "더빙",
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .background(tvBlue.copy(alpha = 0.22f), RoundedCornerShape(5.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = tvCyan,
                        fontSize = 12.sp
                    )
                }
            }
            // Missing progress becomes position 0, no duration, percent 0.0 and not completed; the
            // result is nullable, and a null result hides the bar entirely.
            val percent = watchedFraction(
                progress?.positionMs ?: 0L,
                progress?.durationMs,
                progress?.percent ?: 0.0,
                progress?.completed == true,
            )
            // The grey track is drawn only together with the fill, never on its own.
            if (percent != null) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.White.copy(alpha = 0.16f))
                ) {
                    // fillMaxWidth takes a fraction of the track width, so this value is used on a
                    // 0..1 scale despite its name; a completed episode draws the fill muted
                    // instead of blue.
                    Box(
                        Modifier
                            .fillMaxWidth(percent)
                            .height(3.dp)
                            .background(if (progress?.completed == true) tvMuted else tvBlue)
                    )
                }
            }
        }
    }
}
