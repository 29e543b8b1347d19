/*
 * Converts Compose key events into Android key events and passes them to a handler held in State.
 */
package com.evnomex.client.feature.tv

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

internal class TvYoutubeRemoteKeyHandler(
    private val latestYoutubeRemoteHandler: State<(AndroidKeyEvent) -> Boolean>,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean = handle(event.nativeKeyEvent)

    /**
     * State is read on every call, so the latest handler runs without rebuilding this object.
     */
    fun handle(event: AndroidKeyEvent): Boolean = latestYoutubeRemoteHandler.value(event)
}
