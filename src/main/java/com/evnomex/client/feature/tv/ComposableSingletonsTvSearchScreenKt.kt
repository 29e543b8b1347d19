/*
 * Holds the fixed composable pieces of the TV search screen: the search field's leading icon, its
 * placeholder text, and the content of the voice search button.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsTvSearchScreenKt {

    // lambda 자체는 recomposition마다 재할당되지 않도록 단일 인스턴스를 재사용한다.
    internal val searchIcon = @Composable { Icon(Icons.Filled.Search, null) }

    internal val searchPlaceholder = @Composable { Text("영화 또는 쇼 검색") }

    /**
     * Runs inside the BoxScope of the button that invokes it, and that button passes in the
     * Boolean focus flag.
     */
    internal val voiceSearchButtonContent: @Composable BoxScope.(Boolean) -> Unit = { isFocused: Boolean
            ->
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 20dp icon and the 8dp start padding on the label keep the two on one vertically
            // centred row with a fixed gap, and both take the TvText colour.
            Icon(
                imageVector = Icons.Filled.Mic,
                contentDescription = "음성 검색",
                modifier = Modifier.size(20.dp),
                tint = TvText
            )
            Text(
                text = "음성 검색",
                modifier = Modifier.padding(start = 8.dp),
                color = TvText,
                fontSize = 13.sp
            )
        }
    }
}
