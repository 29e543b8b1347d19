/*
 * Turns D-pad up and down presses into animated 150-pixel scrolls of a ScrollState. Each scroll is
 * launched in the given scope, so the key callback returns at once.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VideoInfoKeyHandler(
  private val scope: CoroutineScope,
  private val scrollState: ScrollState,
) : (KeyEvent) -> Boolean
{
  override fun invoke(keyEvent: KeyEvent): Boolean
  {
    val native = keyEvent.nativeKeyEvent
    // Only key-down is acted on, so one press and release scrolls once; key-up returns false.
    if (native.action != android.view.KeyEvent.ACTION_DOWN)
    {
      return false
    }
    return when (native.keyCode)
    {
      android.view.KeyEvent.KEYCODE_DPAD_UP ->
      {
        scope.launch { ScrollPageUp(scrollState).scroll() }
        // True marks the key as consumed; any other key returns false and passes on.
        true
      }
      android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
      {
        scope.launch { ScrollPageDown(scrollState).scroll() }
        true
      }
      else -> false
    }
  }
}
