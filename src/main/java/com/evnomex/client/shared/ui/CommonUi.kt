/*
 * Shared Compose building blocks for the client screens: a composition local that carries the
 * app's dependency graph, a width-to-column rule for poster grids, and the mapping from AppError
 * to user-facing text. The loading, error and empty panes all fill the space they are given and
 * center their content. ErrorPane gets its message from appErrorText. PosterThumb and
 * DetailArtwork turn server image paths into loadable models through an optional
 * ServerImageResolver. DetailArtwork falls back to PosterThumb when no art URL exists.
 */
package com.evnomex.client.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evnomex.client.R
import com.evnomex.client.core.image.ServerImageResolver
import com.evnomex.client.core.network.AppError
import com.evnomex.client.di.AppGraph
import kotlin.ranges.coerceAtLeast

/**
 * This is a static local with no usable default, so any read of LocalAppGraph.current outside a
 * provider throws during composition.
 */
val LocalAppGraph = staticCompositionLocalOf<AppGraph> {
    error("AppGraph 가 제공되지 않았습니다. MainActivity 에서 CompositionLocalProvider 로 주입하세요.")
}

/**
 * Worked values: 599 gives 3, 700 gives 4, 1000 gives 5, 1300 gives 1300/200 = 6, and 2000 gives
 * 10.
 */
fun posterGridColumnsForWidth(widthDp: Int): Int =
    when {
        widthDp < 600 -> 3
        widthDp < 840 -> 4
        widthDp < 1200 -> 5
        else -> (widthDp / 200).coerceAtLeast(6)
    }

/** 화면 너비(dp) 기준 포스터 그리드 열 수: 600 미만 3열, 840 미만 4열, 1200 미만 5열, 그 이상은 200dp 당 1열 (최소 6열). */
@Composable
fun adaptivePosterGridColumns(): Int =
    posterGridColumnsForWidth(LocalConfiguration.current.screenWidthDp)

/**
 * The when is an expression with no else branch, so every AppError case must appear here. Adding a
 * case to AppError means adding a branch here before the code compiles.
 */
@Composable
fun appErrorText(error: AppError): String = when (error) {
    AppError.NetworkOffline -> stringResource(R.string.error_network_offline)
    AppError.ServerOffline -> stringResource(R.string.error_server_offline)
    AppError.TokenExpired -> stringResource(R.string.error_token_expired)
    AppError.PermissionDenied -> stringResource(R.string.error_permission_denied)
    AppError.NotFoundOrMissing -> stringResource(R.string.error_not_found)
    AppError.TicketExpired -> stringResource(R.string.error_ticket_expired)
    is AppError.ServerMessage -> error.text.ifBlank { stringResource(R.string.error_unknown) }
    // Conflict has no dedicated string and shares the generic unknown-error message.
    AppError.Conflict -> stringResource(R.string.error_unknown)
    is AppError.Unknown -> stringResource(R.string.error_unknown)
}

/**
 * The caller's modifier comes first and fillMaxSize is added after it, so the spinner is centered
 * in all the space it is given.
 */
@Composable
fun LoadingPane(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * The message, and the retry button when present, are centered in a padded box that fills the
 * space it is given.
 */
@Composable
fun ErrorPane(
    error: AppError,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = appErrorText(error),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onBackground
            )
            // The retry button appears only when the caller passes a callback, so screens that
            // cannot retry show just the message.
            if (onRetry != null) {
                Button(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
            }
        }
    }
}

/**
 * The message is shown as given, so the caller must pass text that is already localized.
 */
@Composable
fun EmptyPane(message: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            message,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Coil 이미지. relative path 는 [ServerImageResolver] 로 절대 URL 변환.
 * contentDescription 은 null.
 */
@Composable
fun PosterThumb(
    rawUrl: String?,
    resolver: ServerImageResolver?,
    modifier: Modifier = Modifier.size(96.dp)
) {
    // When the resolver is null, the model passed to AsyncImage is null. Unlike DetailArtwork,
    // there is no fallback to the raw URL here.
    val resolved = resolver?.resolve(rawUrl)
    AsyncImage(
        model = resolved,
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(8.dp))
    )
}

/** 아트 URL 이 있으면 16:9 배경 아트워크, 없으면 포스터 썸네일을 그린다. */
@Composable
fun DetailArtwork(
    artUrl: String?,
    posterUrl: String?,
    resolver: ServerImageResolver?,
    fadeTowardEnd: Boolean = false
) {
    // A blank art URL counts as missing, so the poster branch is used instead.
    if (!artUrl.isNullOrBlank()) {
        val scheme = MaterialTheme.colorScheme
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(scheme.surface),
            contentAlignment = Alignment.TopStart
        ) {
            // With no resolver, the raw art URL is passed to Coil unchanged. Crop fills the 16:9
            // frame, trimming edges that do not fit.
            AsyncImage(
                model = resolver?.resolve(artUrl) ?: artUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.92f),
                contentScale = ContentScale.Crop
            )
            // Layers draw in declaration order: the image, a light black dim, then the vertical
            // gradient, then the optional side fade on top.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.08f))
            )
            // The top 38% stays clear. The gradient reaches 18% surface at 72% of the height and
            // 88% surface at the bottom, so the art blends into the surface below it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0.38f to Color.Transparent,
                            0.72f to scheme.surface.copy(alpha = 0.18f),
                            1.0f to scheme.surface.copy(alpha = 0.88f)
                        )
                    )
            )
            // The horizontal fade is clear over the left 58% and ramps to 64% surface at the right
            // edge.
            if (fadeTowardEnd) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                0.58f to Color.Transparent,
                                1f to scheme.surface.copy(alpha = 0.64f)
                            )
                        )
                )
            }
        }
    } else {
        // Without art, a fixed 120×180 dp poster (2:3) is shown in place of the full-width frame.
        PosterThumb(
            rawUrl = posterUrl,
            resolver = resolver,
            modifier = Modifier.size(width = 120.dp, height = 180.dp)
        )
    }
}
