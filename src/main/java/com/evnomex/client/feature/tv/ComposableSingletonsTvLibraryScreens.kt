/*
 * Holds fixed composable content as top-level lambda values, created once and then shared by every
 * caller, for a TV library screen's grid placeholders, button labels, icons and a loading panel.
 * Grid items take a LazyGridItemScope receiver, so they can only be emitted inside a lazy grid.
 * The button contents take a BoxScope receiver plus a Boolean that each of them ignores, so they
 * look the same whatever state the caller passes.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full width with a fixed 320 dp height keeps the loading row from shrinking to its content's size
 * while data is pending.
 */
internal val libraryGridLoadingItem: @Composable LazyGridItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp),
        contentAlignment = Alignment.TopStart
    ) {
        TvLoading()
    }
}

/**
 * Same layout as the movies placeholder, 60 dp shorter than the loading row; only the Korean
 * message differs.
 */
internal val libraryGridNoShowsItem: @Composable LazyGridItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        contentAlignment = Alignment.TopStart
    ) {
        TvMessage("표시할 쇼가 없습니다.")
    }
}

internal val libraryGridNoMoviesItem: @Composable LazyGridItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        contentAlignment = Alignment.TopStart
    ) {
        TvMessage("표시할 영화가 없습니다.")
    }
}

/**
 * The Boolean is discarded, so the 18 dp close icon never reacts to it; the content description
 * gives accessibility services a Korean label.
 */
internal val clearResultsIcon: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "결과 닫기",
        modifier = Modifier
            .size(18.dp),
        tint = tvText
    )
}

internal val filterResetLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Text(
        text = "초기화",
        color = tvText,
        fontSize = 12.sp
    )
}

internal val filterApplyLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Text(
        text = "적용",
        color = tvText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Has no receiver, unlike the grid items, so it can be placed outside a grid; it has a fixed 420
 * by 180 dp size, a dark fill and 14 dp rounded corners.
 */
internal val personLoadingPanel: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .width(420.dp)
            .height(180.dp)
            .background(
                color = Color(0xFF0D1620),
                shape = RoundedCornerShape(14.dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        TvLoading("인물 정보 불러오는 중…")
    }
}

internal val episodeJumpButtonLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Text(
        text = "회차 바로 이동",
        color = tvText,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The AutoMirrored arrow flips in right-to-left layouts, while the Close icon above does not.
 */
internal val backArrowIcon: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "뒤로",
        tint = tvText
    )
}
