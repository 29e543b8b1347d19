/*
 * Animates a ScrollState 150 pixels down, capped at its maximum.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.ScrollState

class ScrollPageDown(
  private val scrollState: ScrollState,
)
{
  suspend fun scroll()
  {
    // For example, value 900 with maximum 1000 gives a target of 1000.
    val target = (scrollState.value + 150).coerceAtMost(scrollState.maxValue)
    scrollState.animateScrollTo(target)
  }
}
