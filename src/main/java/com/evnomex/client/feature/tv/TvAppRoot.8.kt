package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Centred auth panel over the cinematic background: title, subtitle, then the caller's content.
@Composable
private fun TvAuthFrame(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    CinematicBackground {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The ARGB alpha byte 0xEC keeps the panel slightly translucent over the background.
            Column(
                modifier = Modifier
                    .width(520.dp)
                    .background(Color(0xEC101923), RoundedCornerShape(18.dp))
                    .padding(34.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, color = tvText, fontSize = 31.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = subtitle,
                    color = tvMuted,
                    modifier = Modifier.padding(top = 5.dp, bottom = 24.dp),
                )
                // The caller's content is laid out in this fixed 520dp column, below the
                // subtitle's 24dp bottom gap.
                content()
            }
        }
    }
}

/**
 * Full-width action button for the auth panel; when disabled it is drawn in the muted colour for
 * both accent and label.
 */
@Composable
private fun TvAuthAction(label: String, disabled: Boolean, onClick: () -> Unit) {
    // A disabled action is still passed to the focusable card, so it can take focus; only the
    // click is dropped. Padding follows height, so the 12dp gap sits inside the 52dp, leaving 40dp
    // for the card.
    TvFocusableCard(
        onClick = { if (!disabled) onClick() },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(top = 12.dp),
        accent = if (disabled) tvMuted else tvBlue,
        content = {
            Text(label, color = if (disabled) tvMuted else tvText, fontWeight = FontWeight.Bold)
        },
    )
}
