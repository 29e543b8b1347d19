package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.playback.DeviceMediaProfile

@Composable
private fun TvMediaBadges(
    sources: List<PlaybackSource>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Probes the device once per context instead of on every recomposition.
    val supportsDolbyVision = remember(context) {
        DeviceMediaProfile.probe(context).supportsDolbyVision
    }
    val labels = remember(sources, supportsDolbyVision) {
        tvMediaBadgeLabelsForDisplay(
            sources = sources,
            supportsDolbyVision = supportsDolbyVision,
        )
    }
    // Draws no empty Row when there are no labels.
    if (labels.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEach { label ->
            Text(
                text = label,
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = tvText.copy(alpha = .55f),
                        shape = RoundedCornerShape(3.dp),
                    )
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                color = tvText.copy(alpha = .94f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 11.sp,
            )
        }
    }
}

@Composable
private fun TvDubBadge() {
    Text(
        text = "더빙",
        modifier = Modifier
            .background(
                color = tvBlue.copy(alpha = .24f),
                shape = RoundedCornerShape(3.dp),
            )
            .border(
                width = 1.dp,
                color = tvCyan.copy(alpha = .65f),
                shape = RoundedCornerShape(3.dp),
            )
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = tvCyan,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 11.sp,
    )
}

internal fun tvMediaBadgeLabelsForDisplay(
    sources: List<PlaybackSource>,
    supportsDolbyVision: Boolean,
): List<String> {
    val labels = tvMediaBadgeLabels(sources).toMutableList()
    // Picks the largest file, breaking ties by resolution class and then bitrate, with missing
    // values counted as 0. Empty sources return the base labels unchanged.
    val selected = sources.maxWithOrNull(
        compareBy(
            { it.fileSize ?: 0L },
            { PlaybackSource.normalizedResolutionClass(it) ?: 0 },
            { it.bitrateBps ?: 0L },
        ),
    ) ?: return labels
    // Lowercases and strips '_' and '-', so "Dolby_Vision-HDR10" becomes "dolbyvisionhdr10".
    val hdr = selected.hdrFormat.orEmpty()
        .lowercase()
        .replace("_", "")
        .replace("-", "")
    // Counts as dual-layer only when Dolby Vision appears together with an HDR layer and no SDR
    // mention, so "dolbyvisionhdr10" qualifies but plain "dolbyvision" does not.
    val dualLayer = (hdr.contains("dolbyvision") || hdr.contains("dovi") || hdr == "dv") &&
        hdr.contains("hdr") && !hdr.contains("sdr")
    // On a device without Dolby Vision, a dual-layer stream is badged by its HDR layer instead of
    // the Dolby Vision label.
    if (dualLayer && !supportsDolbyVision) {
        labels.remove("DOLBY VISION")
        labels += "HDR"
    }
    return labels
}

@Composable
private fun TvExpandableSummary(
    text: String,
    modifier: Modifier = Modifier,
    lineHeightSp: Int,
) {
    BoxWithConstraints(modifier = modifier) {
        TvExpandableSummaryContent(text, lineHeightSp)
    }
}
