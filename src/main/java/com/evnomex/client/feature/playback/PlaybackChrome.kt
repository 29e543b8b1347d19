/*
 * Removes the media3 player controller's dimmed overlay by making its background view transparent.
 */
package com.evnomex.client.feature.playback

import android.view.View
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R

/** Clears the controller's dimmed background. */
fun PlayerView.removeControllerDimming() {
    // Color 0 is fully transparent ARGB; nothing happens when the layout lacks this view.
    findViewById<View>(R.id.exo_controls_background)?.setBackgroundColor(0)
}
