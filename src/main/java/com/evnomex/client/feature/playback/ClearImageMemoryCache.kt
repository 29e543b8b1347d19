/*
 * Clears the shared Coil loader's memory cache when one exists.
 */
package com.evnomex.client.feature.playback

import android.content.Context
import coil.Coil

internal suspend fun clearImageMemoryCache(context: Context) {
    Coil.imageLoader(context).memoryCache?.clear()
}
