package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph

@Composable
fun TvAppRoot(graph: AppGraph) {
    val session by graph.sessionManager.state.collectAsStateWithLifecycle()
    // Saved servers that still have a stored token.
    val startupAccounts = remember { graph.savedServerStore.list().filter { graph.tokenStore.getToken(it.id) != null } }
    // Exactly one account is switched to automatically, so the picker appears only for two or
    // more.
    var showStartupAccounts by remember { mutableStateOf(startupAccounts.size > 1) }
    var bootstrapped by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        try {
            // With more than one account nothing runs here; the picker drives the switch.
            when (startupAccounts.size) {
                0 -> graph.bootstrap()
                1 -> {
                    val account = startupAccounts.single()
                    val result = graph.authRepository.switchAccount(account.id, null)
                    // A failed switch that already moved the session to NeedsPin keeps it, so the
                    // PIN screen is shown instead of being replaced by login.
                    if (result is Outcome.Err && graph.sessionManager.state.value !is SessionState.NeedsPin) {
                        graph.sessionManager.setNeedsLogin(account)
                    }
                }
            }
        } finally {
            // Set in finally so a throwing bootstrap or account switch still leaves the loading
            // screen and falls through to the session-driven screens.
            bootstrapped = true
        }
    }
    if (!bootstrapped) {
        Box(Modifier.fillMaxSize().background(TvBackground), contentAlignment = Alignment.TopStart) { TvLoading("연결 복원 중…") }
        return
    }
    if (showStartupAccounts) {
        TvStartupAccountPicker(
            graph = graph,
            accounts = startupAccounts,
            onSelected = { showStartupAccounts = false },
            onAddAccount = { showStartupAccounts = false },
        )
        return
    }

    when (val current = session) {
        SessionState.NoServer -> TvServerConnectScreen(graph)
        is SessionState.NeedsLogin -> TvLoginScreen(graph, current.server)
        is SessionState.NeedsPin -> TvPinScreen(graph, current.server)
        is SessionState.Authenticated -> TvAuthenticatedApp(graph, current.profile.username)
    }
}

private const val PLAYLIST_LIBRARY_ID = "special:playlist"
private fun tvPlaylistLibrary() = FederatedLibrary(
    federatedId = PLAYLIST_LIBRARY_ID,
    localLibraryId = -2L,
    accountId = "special",
    name = "재생목록",
    type = "playlist",
)

/**
 * Matching either the reserved id or the "playlist" type routes every playlist entry to the same
 * destination.
 */
private fun sidebarDestination(library: FederatedLibrary): TvDestination =
    if (library.federatedId == PLAYLIST_LIBRARY_ID || library.type == "playlist") TvDestination.Playlist
    else TvDestination.Library(library)
