/*
 * Sets busy, then logs out through the auth repository and passes the result to tvAccountFinish.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState
import com.evnomex.client.di.AppGraph

internal suspend fun tvAccountLogout(graph: AppGraph, busy: MutableState<Boolean>, message: MutableState<String?>) {
    tvAccountSetBusy(busy, true)
    tvAccountFinish(message, busy, graph.authRepository.logout())
}
