package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.ServerConnection

// A null account renders the "add account" tile.
@Composable
private fun TvAccountProfileTile(
    account: ServerConnection?,
    compact: Boolean,
    autoLogin: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val profileSize = if (compact) 112.dp else 162.dp
    val tileWidth = if (compact) 170.dp else 210.dp
    val tileHeight = if (compact) 166.dp else 228.dp
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier.width(tileWidth).height(tileHeight)
    ) { focused ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(profileSize)
                    .clip(CircleShape)
                    .background(if (account == null) Color(0xFF3C315E) else TvBlue.copy(alpha = 0.88f))
                    .border(
                        if (focused) 4.dp else 1.dp,
                        if (focused) TvText else Color.White.copy(alpha = 0.18f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Glyph size scales with the circle: the "+" uses profileSize / 2.3 (162 / 2.3 ≈
                // 70.4sp, compact 112 / 2.3 ≈ 48.7sp), an initial uses / 3.2 (162 / 3.2 ≈ 50.6sp,
                // compact 35sp). An empty username shows "?".
                Text(
                    text = if (account == null) "+" else account.username.firstOrNull()?.uppercase() ?: "?",
                    color = TvText,
                    fontSize = (profileSize.value / if (account == null) 2.3f else 3.2f).sp,
                    fontWeight = if (account == null) FontWeight.Light else FontWeight.Bold
                )
            }
            // A blank username falls back to a fixed label rather than an empty line, and a null
            // account gets the add-account label.
            Text(
                text = account?.username?.ifBlank { "사용자" } ?: "계정 추가",
                color = TvText,
                fontSize = if (compact) 15.sp else 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(tileWidth).padding(top = if (compact) 8.dp else 12.dp)
            )
            // The subtitle line exists only for real accounts, so the add tile is one line
            // shorter.
            if (account != null) {
                Text(
                    text = when {
                        // Auto-login outranks the PIN hint, so a PIN-protected account set to
                        // auto-login shows only the auto-login label.
                        autoLogin -> "자동 로그인"
                        account.pinEnabled -> "PIN 필요"
                        else -> account.name
                    },
                    color = TvMuted,
                    fontSize = if (compact) 10.sp else 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(tileWidth).padding(top = 3.dp)
                )
            }
        }
    }
}
