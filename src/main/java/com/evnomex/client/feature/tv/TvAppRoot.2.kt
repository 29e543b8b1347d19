package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.evnomex.client.R
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.auth.canAddTvAccount
import com.evnomex.client.core.auth.usesCompactTvAccountTiles
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun TvStartupAccountPicker(
    graph: AppGraph,
    accounts: List<ServerConnection>,
    onSelected: () -> Unit,
    onAddAccount: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // The focus request waits briefly so the first tile's focusRequester is attached before it
        // runs; requestFocus throws if no node holds the requester yet.
        delay(80)
        firstFocus.requestFocus()
    }
    val compactSwitcher = usesCompactTvAccountTiles(accounts.size)
    // Account tiles, with a trailing null entry standing for the "add account" tile.
    val tiles = remember(accounts) {
        buildList<ServerConnection?> {
            addAll(accounts)
            if (canAddTvAccount(accounts.size)) add(null)
        }
    }
    // Compact mode splits tiles into rows of four, e.g. 6 tiles give rows of 4 and 2. Otherwise
    // everything stays in one row, and the non-compact branch reads accounts directly rather than
    // rows.
    val rows = remember(tiles, compactSwitcher) { if (compactSwitcher) tiles.chunked(4) else listOf(tiles) }
    CinematicBackground(selectedMovie = null) {
        // focusRestorer is experimental; it sends focus back to firstFocus when focus re-enters
        // this column.
        @OptIn(ExperimentalComposeUiApi::class)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp)
                .focusRestorer(firstFocus)
                .padding(horizontal = if (compactSwitcher) 48.dp else 96.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (accounts.size > 1) "Choose profile" else "Welcome",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
            )
            Spacer(Modifier.height(32.dp))
            @Composable
            fun TvAccountSwitcherTile(
                account: ServerConnection?,
                modifier: Modifier = Modifier,
            ) {
                SlimCard(
                    onClick = {
                        if (busy) return@SlimCard
                        if (account == null) {
                            onAddAccount()
                        } else {
                            scope.launch {
                                // busy stays true after success because onSelected leaves this
                                // picker. It is reset only on failure, so the tiles can be tried
                                // again.
                                busy = true
                                message = null
                                // The session account is set before the session is read. The check
                                // below therefore sees the state for the chosen account.
                                graph.accountRepository.setSessionAccount(account.connectionId)
                                if (graph.authRepository.currentSession() is SessionState.Authenticated) onSelected()
                                else {
                                    // The account was selected but did not yield an authenticated
                                    // session, so the user is asked to add it again rather than
                                    // being let through.
                                    message = "Add this account again."
                                    busy = false
                                }
                            }
                        }
                    },
                    modifier = modifier.then(if (busy) Modifier.alpha(0.55f) else Modifier),
                    borderRadius = 18.dp,
                ) {
                    // A null account is the trailing add-account tile built into tiles above.
                    if (account == null) {
                        Column(
                            modifier = Modifier.padding(
                                horizontal = if (compactSwitcher) 18.dp else 28.dp,
                                vertical = if (compactSwitcher) 16.dp else 24.dp,
                            ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.nostr3),
                                contentDescription = null,
                                modifier = Modifier.size(if (compactSwitcher) 22.dp else 24.dp),
                                tint = Color.White,
                            )
                            Spacer(Modifier.width(if (compactSwitcher) 10.dp else 14.dp))
                            Text(
                                "Add Account",
                                style = if (compactSwitcher) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                                color = Color.White,
                            )
                        }
                    } else {
                        Row(
                            modifier = Modifier.padding(
                                horizontal = if (compactSwitcher) 18.dp else 32.dp,
                                vertical = if (compactSwitcher) 16.dp else 20.dp,
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AvatarInitialBadge(primary = account.displayName, login = null, size = if (compactSwitcher) 28.dp else 32.dp)
                            Spacer(Modifier.width(if (compactSwitcher) 12.dp else 18.dp))
                            Text(
                                text = account.displayName,
                                style = if (compactSwitcher) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                                color = Color.White,
                            )
                        }
                    }
                }
            }
            if (compactSwitcher) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    rows.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            row.forEachIndexed { index, account ->
                                TvAccountSwitcherTile(
                                    account = account,
                                    modifier = Modifier.then(
                                        if (row.size == 1) {
                                            // A lone tile in a row, e.g. the fifth of five tiles,
                                            // gets a bounded width instead of weight(1f), which
                                            // would stretch it across the whole row.
                                            Modifier.widthIn(min = 340.dp, max = 480.dp)
                                        } else {
                                            Modifier.weight(1f)
                                        },
                                    ).then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
                                )
                            }
                        }
                    }
                }
            } else {
                SlimRow(
                    modifier = Modifier
                        .padding(bottom = 24.dp)
                        .widthIn(min = 600.dp, max = 900.dp),
                    horizontalSpacing = 32.dp,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This branch walks accounts rather than tiles, so the add-account tile is
                    // appended separately below.
                    accounts.forEachIndexed { index, account ->
                        TvAccountSwitcherTile(
                            account = account,
                            modifier = Modifier
                                .width(240.dp)
                                .height(112.dp)
                                .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
                        )
                    }
                    // The add tile takes the initial focus only when there are no account tiles to
                    // hold it.
                    if (canAddTvAccount(accounts.size)) {
                        TvAccountSwitcherTile(
                            account = null,
                            modifier = Modifier
                                .width(240.dp)
                                .height(112.dp)
                                .then(if (accounts.isEmpty()) Modifier.focusRequester(firstFocus) else Modifier),
                        )
                    }
                }
            }
            // message is cleared at the start of each attempt, so only the latest failure is
            // shown.
            message?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = Color.White)
            }
        }
    }
}
