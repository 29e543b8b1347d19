/*
 * Animates a ScrollState 150 pixels up, never past the top.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.ScrollState

class ScrollPageUp(
  private val scrollState: ScrollState,
)
{
  suspend fun scroll()
  {
    // For example, value 100 gives 0 rather than -50.
    val target = (scrollState.value - 150).coerceAtLeast(0)
    scrollState.animateScrollTo(target)
  }
}
