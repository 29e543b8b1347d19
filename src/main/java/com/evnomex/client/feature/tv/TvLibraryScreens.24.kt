package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.ProgressDto

// Falls back to the episode's own duration when the progress record has none.
private fun Episode.asProgressItem(federatedId: String, playablePartId: Long, progress: ProgressDto?) = ContinueWatchingItem(
    id = id,
    title = title,
    thumbUrl = thumbUrl,
    libraryViewId = libraryViewId,
    viewItemId = viewItemId,
    partId = playablePartId,
    positionMs = progress?.positionMs ?: 0L,
    durationMs = progress?.durationMs ?: durationSec?.let { (it * 1000.0).toLong() },
    progressPercent = progress?.percent ?: 0.0,
    seasonNumber = seasonNumber,
    episodeNumber = episodeNumber,
    mediaKind = "episode",
    federatedId = federatedId
)

@Composable
private fun EpisodeJumpDialog(
    onDismiss: () -> Unit,
    onJump: (Int) -> Unit
) {
    // The entered digits survive recomposition and reset only when the dialog leaves composition.
    var input by remember { mutableStateOf("") }
    // The jump key calls only onJump; nothing here closes the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(430.dp)
                .background(Color(0xFF101923), RoundedCornerShape(16.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("회차 바로 이동", color = tvText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("해당 시즌의 에피소드 번호를 입력하세요.", color = tvMuted, modifier = Modifier.padding(top = 5.dp))
            // The top padding comes before the background, so the 14dp gap stays outside the field
            // and the drawn field is 58 - 14 = 44dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(top = 14.dp)
                    .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center
            ) {
                // An empty input shows "0", but the jump key then does nothing, because an empty
                // string does not parse as a number.
                Text(input.ifBlank { "0" }, color = tvText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            // With 3 fixed columns, the 12 keys form a 4-row keypad.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(250.dp)
                    .padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // The click handler matches on the label text, so changing a label means changing
                // the matching branch too. Digits stop after 4 characters, so at most 9999 can be
                // entered, and leading zeros drop out when parsed ("007" jumps to 7).
                items(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "지움", "0", "이동")) { item ->
                    TvClickCard(
                        onClick = {
                            when (item) {
                                "지움" -> input = ""
                                "이동" -> input.toIntOrNull()?.let(onJump)
                                else -> if (input.length < 4) input += item
                            }
                        },
                        contentPadding = PaddingValues(4.dp)
                    ) {
                        Box(Modifier.fillMaxSize().background(tvCard, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                            Text(item, color = tvText, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
