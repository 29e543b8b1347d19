/*
 * Holds the content of the trailer overlay's close button as one composable lambda: a white back
 * arrow with an accessibility label.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The calling button supplies the BoxScope receiver and the Boolean focus flag.
 */
internal object ComposableSingletonsTvTrailerOverlayKt {

    // lambda 자체는 recomposition마다 재할당되지 않도록 단일 인스턴스를 재사용.
    internal val closeButtonContent: @Composable BoxScope.(Boolean) -> Unit = { isFocused: Boolean
            ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "닫기",
            tint = Color.White
        )
    }
}
