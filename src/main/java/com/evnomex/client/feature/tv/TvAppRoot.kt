/*
 * Drives the Android TV interface from start-up to playback. TvAppRoot restores a saved session,
 * then shows an account picker or a server, login, PIN or signed-in screen, chosen by the
 * collected session state. The signed-in shell keeps one current destination, a back-stack list, a
 * sidebar-expanded flag and a focus-transition flag in MutableState holders. Top-level helpers
 * such as open, back and selectSidebarDestination change those holders in a fixed order, and each
 * screen reports when its content has taken focus. The playback helpers clear and refill the
 * shared video queue, pause audio and start a session; TvPlaybackOverlay draws the player whenever
 * a session exists.
 */
package com.evnomex.client.feature.tv

import android.util.Log
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnomex.client.R
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.auth.TvQrPairingReceiver
import com.evnomex.client.core.auth.canAddTvAccount
import com.evnomex.client.core.auth.tvPairingQrImage
import com.evnomex.client.core.auth.usesCompactTvAccountTiles
import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.model.PlaylistEpisodeItem
import com.evnomex.client.core.model.PlaylistMovieItem
import com.evnomex.client.core.model.PlaylistShowItem
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.playback.VideoPresentation
import com.evnomex.client.core.playback.VideoQueueItem
import com.evnomex.client.core.playback.VideoSessionRequest
import com.evnomex.client.di.AppGraph
import com.evnomex.client.feature.playback.PlaybackScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable for the TV client. A one-shot effect restores the session from saved accounts,
 * a loading panel shows until that finishes, and then either the start-up account picker or the
 * screen for the current session state is shown.
 */
@Composable
fun TvAppRoot(graph: AppGraph) {
    // Collected with lifecycle awareness, so session changes made by the bootstrap, switch or
    // login helpers recompose this root and pick the matching screen in the when below.
    val session by graph.sessionManager.state.collectAsStateWithLifecycle()
    // Saved servers that still have a stored token.
    val startupAccounts = remember { graph.savedServerStore.list().filter { graph.tokenStore.getToken(it.id) != null } }
    // The picker starts visible only when two or more restored accounts exist. With exactly one,
    // the effect below switches to it automatically; with none, bootstrap runs and the session
    // state decides the screen.
    var showStartupAccounts by remember { mutableStateOf(startupAccounts.size > 1) }
    var bootstrapped by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition. With two or more accounts neither
    // branch matches and nothing runs here; the picker performs the switch when the viewer chooses
    // a tile.
    LaunchedEffect(Unit) {
        try {
            when (startupAccounts.size) {
                0 -> graph.bootstrap()
                1 -> {
                    val account = startupAccounts.single()
                    // An error result normally sends the viewer to the login screen for that
                    // account. The check on NeedsPin keeps a PIN prompt that the switch itself
                    // set, instead of overwriting it with a login request.
                    val result = graph.authRepository.switchAccount(account.id, null)
                    if (result is Outcome.Err && graph.sessionManager.state.value !is SessionState.NeedsPin) {
                        graph.sessionManager.setNeedsLogin(account)
                    }
                }
            }
        } finally {
            // Set in finally, so a thrown bootstrap or switch still ends the loading screen
            // instead of leaving it up for good.
            bootstrapped = true
        }
    }
    // The early return keeps the picker and the session routing from composing against a session
    // that is still being restored.
    if (!bootstrapped) {
        Box(Modifier.fillMaxSize().background(TvBackground), contentAlignment = Alignment.TopStart) { TvLoading("연결 복원 중…") }
        return
    }
    // Both callbacks only hide the picker. The when below then routes by whatever session state
    // the chosen account or the add path produced, so the picker does not need to know the
    // outcome.
    if (showStartupAccounts) {
        TvStartupAccountPicker(
            compact = usesCompactTvAccountTiles(startupAccounts.size),
            graph = graph,
            accounts = startupAccounts,
            onSelected = { showStartupAccounts = false },
            onAddAccount = { showStartupAccounts = false },
        )
        return
    }

    // Each session state maps to exactly one screen, and every NeedsLogin or NeedsPin carries the
    // server the form should target.
    when (val current = session) {
        SessionState.NoServer -> TvServerConnectScreen(graph)
        is SessionState.NeedsLogin -> TvLoginScreen(graph, current.server)
        is SessionState.NeedsPin -> TvPinScreen(graph, current.server)
        is SessionState.Authenticated -> TvAuthenticatedApp(graph, current.profile.username)
    }
}

/**
 * Federated id of the playlist pseudo-library. It is matched in sidebarDestination, seeded into
 * the pinned order and kept at position 0 by the preference effect in TvAuthenticatedApp.
 */
private const val PLAYLIST_LIBRARY_ID = "special:playlist"
/**
 * Builds the playlist pseudo-library shown on the rail. Its library id and source id differ from
 * those of server libraries and from the live TV entry, which uses -1.
 */
private fun tvPlaylistLibrary() = FederatedLibrary(
    federatedId = PLAYLIST_LIBRARY_ID,
    libraryId = -2L,
    sourceServerId = "special",
    name = "재생목록",
    type = "playlist",
)

/**
 * Turns a rail or overlay library into a destination. Either the playlist id or the playlist type
 * leads to the Playlist screen; every other library, including the live TV entry, becomes a
 * Library destination.
 */
private fun sidebarDestination(library: FederatedLibrary): TvDestination =
    if (library.federatedId == PLAYLIST_LIBRARY_ID || library.type == "playlist") TvDestination.Playlist
    else TvDestination.Library(library)

/**
 * Account chooser with a compact grid or a wide single row of account tiles plus an optional add
 * tile. A busy flag and a message line are shared with switchToPickedAccount through their
 * MutableState holders.
 */
@Composable
private fun TvStartupAccountSwitcher(
    graph: AppGraph,
    accounts: List<ServerConnection>,
    onSelected: () -> Unit,
    onAddAccount: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Waits briefly before focusing, so the tile that holds firstFocus has been laid out and
    // attached first.
    LaunchedEffect(Unit) {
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
    // In compact mode the tiles are split into rows of four; otherwise a single row is kept. For
    // example, if six accounts plus an add tile make seven tiles, the compact rows hold four and
    // three.
    val rows = remember(tiles, compactSwitcher) { if (compactSwitcher) tiles.chunked(4) else listOf(tiles) }
    CinematicBackground(imageUrl = null) {
        // focusRestorer returns focus to the last focused tile when focus re-enters the column,
        // and falls back to firstFocus when there is none.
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
            // The heading depends only on the account count: more than one account asks for a
            // profile choice.
            Text(
                text = if (accounts.size > 1) "Choose profile" else "Welcome",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
            )
            Spacer(Modifier.height(32.dp))
            // Local composable that closes over busy, scope, graph and the callbacks, so both
            // layouts below draw the same tile with the same click rules.
            @Composable
            fun TvAccountSwitcherTile(
                account: ServerConnection?,
                modifier: Modifier = Modifier,
            ) {
                // Clicks are ignored while busy. A null account goes to onAddAccount; any other
                // account is switched to in a coroutine tied to this composable's scope.
                TvFocusableCard(
                    onClick = {
                        if (busy) return@TvFocusableCard
                        if (account == null) {
                            onAddAccount()
                        } else {
                            scope.launch {
                                // The switch reports failures in message and clears busy, so the
                                // tiles can be tried again.
                                switchToPickedAccount(account, graph, onSelected, busyState, messageState)
                            }
                        }
                    },
                    modifier = modifier.then(if (busy) Modifier.alpha(0.55f) else Modifier),
                    corner = 18.dp,
                ) {
                    // The add tile stacks the icon and label in a column; its paddings and icon
                    // size shrink in compact mode.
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
                        // Account tiles show the initial badge followed by the username, with
                        // smaller spacing and type in compact mode.
                        Row(
                            modifier = Modifier.padding(
                                horizontal = if (compactSwitcher) 18.dp else 32.dp,
                                vertical = if (compactSwitcher) 16.dp else 20.dp,
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AvatarInitialBadge(primary = account.username, login = null, size = if (compactSwitcher) 28.dp else 32.dp)
                            Spacer(Modifier.width(if (compactSwitcher) 12.dp else 18.dp))
                            Text(
                                text = account.username,
                                style = if (compactSwitcher) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                                color = Color.White,
                            )
                        }
                    }
                }
            }
            // Compact mode draws the chunked rows, each spaced by 14dp; the wide mode below lays
            // out accounts and the add tile in a single bounded row.
            if (compactSwitcher) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    rows.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            row.forEachIndexed { index, account ->
                                TvAccountSwitcherTile(
                                    account = account,
                                    modifier = Modifier.then(
                                        if (row.size == 1) {
                                            // A tile alone in its row gets a bounded width instead
                                            // of a weight, so it neither collapses nor stretches
                                            // across the full column.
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
                // The wide layout iterates accounts directly rather than tiles. The first account
                // takes firstFocus, and the add tile takes it only when there are no accounts.
                Row(
                    modifier = Modifier
                        .padding(bottom = 24.dp)
                        .widthIn(min = 600.dp, max = 900.dp),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    accounts.forEachIndexed { index, account ->
                        TvAccountSwitcherTile(
                            account = account,
                            modifier = Modifier
                                .width(240.dp)
                                .height(112.dp)
                                .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
                        )
                    }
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
            // Any switch failure written by the helper shows beneath the tiles until the next
            // attempt changes it.
            message?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = Color.White)
            }
        }
    }
}

// Round badge with the account's initial, drawn like SidebarAccount's.
@Composable
private fun AvatarInitialBadge(primary: String, login: String?, size: Dp) {
    // The initial prefers login over primary and is taken after trimming; blank text gives "?".
    // For example, primary "  bob" with a null login yields "B".
    val initial = (login ?: primary).trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(Modifier.size(size).background(tvBlue.copy(alpha = 0.90f), CircleShape), contentAlignment = Alignment.Center) {
        Text(text = initial, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

// Startup screen that lets the viewer pick a saved account (four tiles per row, plus an "add" tile).
@Composable
private fun TvStartupAccountPicker(
    compact: Boolean,
    accounts: List<ServerConnection>,
    graph: AppGraph,
    onSelected: () -> Unit,
    onAddAccount: () -> Unit,
) {
    // The busy and message holders are kept as objects so switchToPickedAccount can write them
    // from its coroutine.
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val firstFocus = remember { FocusRequester() }
    // A null entry is appended as the "add" tile while another account may be saved, so the grid
    // is never empty. For example, 5 accounts plus null gives rows of 4 and 2, and no accounts
    // gives one row holding only the add tile.
    val rows: List<List<ServerConnection?>> =
        (if (canAddTvAccount(accounts.size)) accounts + listOf(null) else accounts).chunked(4)
    // Keyed on the account count, so focus moves back to the first tile whenever an account is
    // added or removed. The request waits briefly so the first tile's focusRequester is attached;
    // requestFocus throws if no node holds the requester yet.
    LaunchedEffect(accounts.size) {
        delay(80)
        runCatching { firstFocus.requestFocus() }
    }

    // Guards against double clicks: busy is set synchronously before the coroutine starts, so a
    // second press during the switch returns early. The old message is cleared so a stale error
    // does not sit next to the new attempt.
    fun selectAccount(account: ServerConnection) {
        if (busy) return
        busy = true
        message = null
        // switchToPickedAccount clears the busy flag after both success and failure.
        scope.launch { switchToPickedAccount(account, graph, onSelected, busyState, messageState) }
    }

    // No image is passed, so the background behind the grid has no artwork.
    CinematicBackground(null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 72.dp, vertical = 54.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "누가 시청하나요?",
                color = TvText,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Evnomex TV에서 사용할 계정을 선택하세요.",
                color = TvMuted,
                fontSize = 17.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = if (compact) 24.dp else 38.dp),
            )
            // Rows align to the start, so a short last row, such as two tiles after a full row of
            // four, sits under the first tiles instead of being centred.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(if (compact) 18.dp else 26.dp),
            ) {
                rows.forEachIndexed { rowIndex, rowAccounts ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(if (compact) 30.dp else 38.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Auto-login is read from the saved-server store during composition for
                        // each tile and is always false for the add tile.
                        rowAccounts.forEachIndexed { columnIndex, account ->
                            val autoLogin = account?.let { graph.savedServerStore.isAutoLogin(it.id) } == true
                            // The click lambda is remembered so the tile gets a stable callback; a
                            // null account means the add tile and calls onAddAccount, and any
                            // other account goes through selectAccount.
                            val onTileClick = remember(account, onAddAccount, scope, graph, onSelected) {
                                    { account?.let(::selectAccount) ?: onAddAccount() }
                                }
                            // The flat position is row times four plus column, so only the very
                            // first tile of the whole grid gets firstFocus. For example, row 1,
                            // column 0 gives position 4 and no requester.
                            val tileModifier = if (rowIndex * 4 + columnIndex == 0) Modifier.focusRequester(firstFocus) else Modifier
                            // The subtitle under each tile uses autoLogin, which this call passes
                            // in.
                            TvAccountProfileTile(account, compact, autoLogin, onTileClick, tileModifier)
                        }
                    }
                }
            }
            // The limit notice appears exactly when no add tile was appended to the grid above.
            if (!canAddTvAccount(accounts.size)) {
                Text(
                    "이 TV에는 계정을 최대 8개까지 저장할 수 있습니다.",
                    color = TvMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 18.dp),
                )
            }
            // The progress line follows the same busy flag that blocks further selections.
            if (busy) {
                Text("로그인 중…", color = TvMuted, modifier = Modifier.padding(top = 14.dp))
            }
            message?.let {
                Text(it, color = TvOrange, modifier = Modifier.padding(top = 14.dp))
            }
        }
    }
}

// A null account renders the "add account" tile.
@Composable
private fun TvAccountProfileTile(
    account: ServerConnection?,
    compact: Boolean,
    autoLogin: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every size switches between a compact and a full set: a 112dp or 162dp circle on a 170x166dp
    // or 210x228dp tile.
    val profileSize = if (compact) 112.dp else 162.dp
    val tileWidth = if (compact) 170.dp else 210.dp
    val tileHeight = if (compact) 166.dp else 228.dp
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier.width(tileWidth).height(tileHeight)
    ) { focused ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The add tile uses its own fill colour, and focus thickens the ring from 1dp to 4dp
            // and brightens it.
            Box(
                modifier = Modifier
                    .size(profileSize)
                    .clip(CircleShape)
                    .background(if (account == null) Color(0xFF3C315E) else TvBlue.copy(alpha = 0.88f))
                    .border(
                        if (focused) 4.dp else 1.dp,
                        if (focused) TvText else Color.White.copy(alpha = 0.18f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Font size scales with the circle: 162 / 3.2 gives about 50.6sp for an initial
                // and 162 / 2.3 about 70.4sp for the plus sign; in compact mode they are 35sp and
                // about 48.7sp.
                Text(
                    text = if (account == null) "+" else account.username.firstOrNull()?.uppercase() ?: "?",
                    color = TvText,
                    fontSize = (profileSize.value / if (account == null) 2.3f else 3.2f).sp,
                    fontWeight = if (account == null) FontWeight.Light else FontWeight.Bold
                )
            }
            // A blank username falls back to a placeholder name, and a null account shows the add
            // label.
            Text(
                text = account?.username?.ifBlank { "사용자" } ?: "계정 추가",
                color = TvText,
                fontSize = if (compact) 15.sp else 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(tileWidth).padding(top = if (compact) 8.dp else 12.dp)
            )
            if (account != null) {
                Text(
                    text = when {
                        autoLogin -> "자동 로그인"
                        account.pinEnabled -> "PIN 필요"
                        else -> account.name
                    },
                    color = TvMuted,
                    fontSize = if (compact) 10.sp else 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(tileWidth).padding(top = 3.dp)
                )
            }
        }
    }
}

// Lets the TV connect to a Evnomex server by address or log in through a pairing QR code.
@Composable
private fun TvServerConnectScreen(graph: AppGraph) {
    // Each field keeps its MutableState holder beside the delegate so the suspend helpers, which
    // take holders, can write the same state the UI reads.
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val qrPayloadState = remember { mutableStateOf<String?>(null) }
    var qrPayload by qrPayloadState
    // Remembered so one receiver lives across recompositions; the QR button restarts it and the
    // disposable effect stops it.
    val pairingReceiver = remember { TvQrPairingReceiver() }
    val scope = rememberCoroutineScope()

    // Blank input returns without touching busy. Writing back the trimmed text shows the viewer
    // exactly what was checked.
    suspend fun connectServer() {
        val trimmed = address.trim()
        if (trimmed.isBlank()) return
        address = trimmed
        // A healthy server moves the session to login; busy is reset whether the check succeeded
        // or failed.
        TvServerConnectScreenCheck(graph, busyState, messageState, addressState)
    }

    // A null or blank payload returns at once, so pairing only waits after start() produced a
    // payload.
    suspend fun pairQr(payload: String?) {
        if (payload.isNullOrBlank()) return
        // Waits for the phone's ticket and logs in with it; a failure is shown while the QR stays.
        pairTvServerConnection(pairingReceiver, graph, busyState, messageState, qrPayloadState)
    }

    // The pairing receiver is stopped when this screen leaves the composition.
    DisposableEffect(Unit) {
        TvServerConnectDisposable(pairingReceiver)
    }

    TvAuthFrame(
        title = "Evnomex TV",
        subtitle = "사용할 Evnomex 서버를 연결하세요.",
    ) {
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("서버 주소") },
            singleLine = true,
        )
        // The connect button stays disabled while a check runs or the field is blank; TvAuthAction
        // then ignores its clicks.
        TvAuthAction(
            label = if (busy) "연결 확인 중…" else "서버 연결",
            disabled = busy || address.isBlank(),
            onClick = {
                scope.launch { connectServer() }
            },
        )
        // Every press calls start() again and shows a new QR code, which is why the label changes
        // once a payload exists. A thrown start shows its message, or a fallback text, instead of
        // a code.
        TvAuthAction(
            label = if (qrPayload == null) "QR 코드로 로그인" else "QR 코드 새로 만들기",
            disabled = busy,
            onClick = {
                try {
                    qrPayload = pairingReceiver.start()
                    message =
                        "휴대폰과 TV를 같은 네트워크에 연결한 뒤, 휴대폰 기본 카메라가 아니라 Evnomex 모바일 앱의 설정 → 계정 → QR 코드로 TV 로그인에서 스캔하세요."
                    // The coroutine receives the payload that was just stored, so pairing waits
                    // for that code.
                    scope.launch { pairQr(qrPayload) }
                } catch (e: Exception) {
                    message = e.message ?: "QR 코드를 만들 수 없습니다."
                }
            },
        )
        // The QR bitmap is remembered per payload and is only rebuilt when a new payload is
        // issued.
        qrPayload?.let { payload ->
            val qr = remember(payload) { tvPairingQrImage(payload) }
            Image(
                bitmap = qr,
                contentDescription = "Evnomex TV 로그인 QR 코드",
                modifier = Modifier
                    .size(280.dp)
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 16.dp),
            )
        }
        message?.let { text ->
            Text(
                text = text,
                modifier = Modifier.padding(top = 12.dp),
                color = tvOrange,
            )
        }
    }
}

/**
 * Login form for the server in NeedsLogin. It shows username and password fields and, after the
 * server asks for a second factor, a code field instead; tvLoginBody does the submission.
 */
@Composable
private fun TvLoginScreen(graph: AppGraph, server: ServerConnection) {
    // Form state is reset whenever the target server changes.
    val usernameState = remember(server.baseUrl) { mutableStateOf(server.username) }
    var username by usernameState
    val passwordState = remember(server.baseUrl) { mutableStateOf("") }
    var password by passwordState
    val totpChallengeState = remember(server.baseUrl) { mutableStateOf<String?>(null) }
    val totpChallenge by totpChallengeState
    // Unlike the username, password and challenge holders, the code, busy and message holders are
    // remembered without a key and keep their values across a change of server.
    val totpState = remember { mutableStateOf("") }
    var totp by totpState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    val scope = rememberCoroutineScope()
    TvAuthFrame(title = "Evnomex TV 로그인", subtitle = server.baseUrl) {
        // The form shows either the credential fields or the code field, never both, depending on
        // whether a challenge is stored.
        if (totpChallenge == null) {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("사용자 이름") },
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                label = { Text("비밀번호") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
        } else {
            Text("2단계 인증 코드를 입력하세요.", modifier = Modifier.padding(bottom = 12.dp), color = tvMuted)
            OutlinedTextField(
                value = totp,
                // Keep only digits, at most 8 of them.
                onValueChange = { totp = it.filter(Char::isDigit).take(8) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("인증 코드") },
                singleLine = true
            )
        }
        // && binds tighter than ||, so the button is disabled when busy, when no challenge exists
        // and either credential is blank, or when a challenge exists and the code is blank. For
        // example, a stored challenge with an empty code keeps it disabled.
        TvAuthAction(
            label = if (busy) "확인 중…" else "로그인",
            disabled = busy || totpChallenge == null && (username.isBlank() || password.isBlank()) || totpChallenge != null && totp.isBlank(),
            onClick = {
                // A challenge switches the form to code entry; a rejected code leaves the code
                // field showing.
                launchTvLogin(scope, graph, server, busyState, messageState, totpChallengeState, totpState, usernameState, passwordState)
            }
        )
        // Errors written by the login helper appear under the button.
        message?.let { Text(it, modifier = Modifier.padding(top = 12.dp), color = tvOrange) }
    }
}

/**
 * Starts tvLoginBody in the screen's scope and hands over every state holder, so the body can
 * update busy, message, challenge and fields from the coroutine.
 */
private fun launchTvLogin(
    scope: CoroutineScope,
    graph: AppGraph,
    server: ServerConnection?,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    totpChallenge: MutableState<String?>,
    totp: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    scope.launch { tvLoginBody(graph, server, busy, message, totpChallenge, totp, username, password) }
}

/**
 * PIN prompt for a profile that the session has locked. The typed PIN is reset when the server id
 * changes; TvPinScreenSwitch submits it.
 */
@Composable
private fun TvPinScreen(graph: AppGraph, server: ServerConnection) {
    val pinState = remember(server.id) { mutableStateOf("") }
    var pin by pinState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val scope = rememberCoroutineScope()
    TvAuthFrame("프로필 잠금", server.username) {
        // Non-digits are dropped and the PIN is capped at eight digits, so a pasted "12-34"
        // becomes "1234".
        OutlinedTextField(pin, {
            pin = it.filter(Char::isDigit).take(8)
        }, Modifier.fillMaxWidth(), label = { Text("PIN") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
        // The unlock button is disabled only while the PIN field is empty.
        TvAuthAction("잠금 해제", pin.isBlank()) {
            // A wrong PIN sets message; a right one moves the session on.
            scope.launch { TvPinScreenSwitch(graph, server, pinState, messageState) }
        }
        message?.let { Text(it, Modifier.padding(top = 12.dp), color = TvOrange) }
    }
}

/**
 * Bare auth frame: title, subtitle and content centred over the background, with no panel, width
 * or text styling.
 */
@Composable
private fun TvAuthFramePlain(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) = CinematicBackground(null) {
    Column(Modifier.align(Alignment.Center)) {
        Text(title)
        Text(subtitle)
        content()
    }
}

/**
 * A null server returns before anything is sent, so busy and message stay unchanged.
 */
private suspend inline fun tvLoginBody(
    graph: AppGraph,
    server: ServerConnection?,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    totpChallenge: MutableState<String?>,
    totp: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    val target = server ?: return
    // The TOTP code is sent only while a challenge is active; busy is cleared after either outcome.
    TvLoginScreenSubmit(graph, target, busy, message, totpChallenge, totp, username, password)
}

// Centred auth panel over the cinematic background: title, subtitle, then the caller's content.
@Composable
private fun TvAuthFrame(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // No artwork is passed, so the background has no image behind the panel.
    CinematicBackground(null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The panel has a fixed 520dp width, so the forms inside keep one width whatever the
            // screen size.
            Column(
                modifier = Modifier
                    .width(520.dp)
                    .background(Color(0xEC101923), RoundedCornerShape(18.dp))
                    .padding(34.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, color = tvText, fontSize = 31.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = subtitle,
                    color = tvMuted,
                    modifier = Modifier.padding(top = 5.dp, bottom = 24.dp),
                )
                content()
            }
        }
    }
}

/**
 * Disabled actions stay focusable for D-pad travel but ignore clicks and draw in muted colours.
 * Height is applied before padding, so the 52dp card keeps a 40dp content area below a 12dp top
 * gap.
 */
@Composable
private fun TvAuthAction(label: String, disabled: Boolean, onClick: () -> Unit) {
    TvFocusableCard(
        onClick = { if (!disabled) onClick() },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(top = 12.dp),
        focusColor = if (disabled) tvMuted else tvBlue,
        content = {
            Text(label, color = if (disabled) tvMuted else tvText, fontWeight = FontWeight.Bold)
        },
    )
}

/**
 * Signed-in TV shell: loads the libraries, keeps the navigation state and hosts the sidebar,
 * the destination screens and the overlays.
 */
@Composable
private fun TvAuthenticatedApp(graph: AppGraph, accountName: String) {
    // Kept as a holder because openMetadataMedia reads the loaded libraries outside composition.
    val librariesState = remember { mutableStateOf(emptyList<FederatedLibrary>()) }
    var libraries by librariesState
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Back stack of destinations that open pushed. Sidebar selections clear it, and back and
    // clearRelatedResult pop it.
    val navigationHistory = remember { mutableStateListOf<TvDestination>() }
    // A plain map, not snapshot state, holding one browse memory per federated id. Entries are
    // created on first visit and kept while this shell stays composed, so a library's memory
    // survives visits to other destinations.
    val libraryBrowseMemories = remember { mutableMapOf<String, TvLibraryBrowseMemory>() }
    // Null until the library load succeeds; after a failed load it stays null and the error
    // message is shown instead.
    val destinationState = remember { mutableStateOf<TvDestination?>(null) }
    var destination by destinationState
    val navExpandedState = remember { mutableStateOf(true) }
    var navExpanded by navExpandedState
    val showAllLibrariesState = remember { mutableStateOf(false) }
    var showAllLibraries by showAllLibrariesState
    // True from the moment focus is cleared for a new destination until that destination reports
    // focus. While true, the sidebar is drawn collapsed and its items cannot take focus.
    val focusTransitioningState = remember { mutableStateOf(false) }
    val focusTransitioning by focusTransitioningState
    val focusManager = LocalFocusManager.current
    // Always attached to the highlighted sidebar item. Back, reselection and the first-load effect
    // use it to put focus back on the sidebar.
    val sidebarFocus = remember { FocusRequester() }
    val libraryFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val homeFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val playlistFocus = remember { FocusRequester() }
    val allLibrariesFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val libraryPreferences by graph.libraryPreferenceStore.preferences.collectAsStateWithLifecycle()
    val capabilities by graph.sessionManager.capabilities.collectAsStateWithLifecycle()
    val adminNotice by graph.playbackAdminNoticeStore.message.collectAsStateWithLifecycle()

    val selectedDestination = destination
    val loadError = error
    val isLoading = loading
    val currentCapabilities = capabilities
    val liveAccess = currentCapabilities?.featureAccess?.live
    // The live feature's own enabled flag wins when present; otherwise the generic live_tv
    // capability decides, and null capabilities mean no live TV.
    val liveTvEnabled = liveAccess?.enabled ?: currentCapabilities?.isEnabled("live_tv") == true
    val playlistEntry = remember { tvPlaylistLibrary() }
    // Libraries from the server first, then the live TV entry when enabled, then the playlist
    // entry. This full list feeds settings, the all-libraries overlay and the pinned-order lookup.
    val knownLibraries = remember(libraries, liveTvEnabled, liveAccess) {
        buildList {
            addAll(libraries)
            if (liveTvEnabled) {
                add(
                    FederatedLibrary(
                        federatedId = "special:live_tv",
                        libraryId = -1,
                        name = "Live TV",
                        type = "live_tv",
                        remote = liveAccess?.remote == true,
                        sourceServerId = liveAccess?.sourceServerUuid ?: "live",
                    ),
                )
            }
            add(playlistEntry)
        }
    }
    // With no stored preferences, the rail shows the playlist followed by the server libraries,
    // without live TV. Otherwise pinned ids are mapped in order to known libraries and unknown ids
    // are dropped; for example, pinned [playlist, a, gone] with only a loaded gives [playlist, a].
    val railLibraries = remember(libraries, knownLibraries, libraryPreferences) {
        if (libraryPreferences.isEmpty()) {
            listOf(playlistEntry) + libraries
        } else {
            graph.libraryPreferenceStore.pinnedOrdered().mapNotNull { preference ->
                knownLibraries.firstOrNull { it.federatedId == preference.federatedId }
            }
        }
    }

    // Runs once: capabilities are ensured before the library request, and only tv and movie
    // libraries are kept. Success opens Home; failure leaves no destination and shows the error.
    // Loading ends in both cases.
    LaunchedEffect(Unit) {
        graph.ensureCapabilities()
        when (val result = graph.libraryRepository.federatedLibraries()) {
            is Outcome.Ok -> {
                libraries = result.value.filter { library ->
                    library.type == "tv" || library.type == "movie"
                }
                destination = TvDestination.Home
            }
            is Outcome.Err -> error = errorText(result.error)
        }
        loading = false
    }

    val knownLibraryIds = knownLibraries.map { it.federatedId }
    // Reruns when loading ends or the set of known ids changes. Empty preferences are seeded with
    // the playlist first and then the loaded libraries; otherwise a missing playlist preference is
    // pinned at position 0.
    LaunchedEffect(loading, knownLibraryIds) {
        if (!loading) {
            val preferenceStore = graph.libraryPreferenceStore
            if (preferenceStore.current().isEmpty()) {
                preferenceStore.initializePinnedOrder(
                    listOf(PLAYLIST_LIBRARY_ID) + libraries.map { it.federatedId },
                )
            } else if (preferenceStore.preference(PLAYLIST_LIBRARY_ID) == null) {
                preferenceStore.setPinnedAt(PLAYLIST_LIBRARY_ID, 0)
            }
        }
    }

    // After the first load, one frame is awaited so the sidebar and its selected item exist before
    // focus is requested. runCatching absorbs the exception that requestFocus throws when the
    // requester is not attached.
    LaunchedEffect(loading) {
        if (!loading && destination != null) {
            withFrameNanos {}
            runCatching { sidebarFocus.requestFocus() }
        }
    }

    // Back is taken over only on Settings or when history exists; on a top-level screen with empty
    // history the system handles it.
    BackHandler(enabled = selectedDestination == TvDestination.Settings || navigationHistory.isNotEmpty()) {
        backFromDestination(
            navigationHistory,
            destinationState,
            scope,
            focusTransitioningState,
            navExpandedState,
            sidebarFocus,
            focusManager,
        )
    }

    Box(
        Modifier.fillMaxSize().background(tvBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Loading and error screens replace the whole row, so the sidebar only appears once
        // libraries are ready.
        when {
            isLoading -> TvLoading("라이브러리 불러오는 중…")
            loadError != null -> TvMessage(loadError)
            else -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // Expansion is suppressed during a transition even if navExpanded is still true,
                // so the sidebar cannot flash open while focus is cleared.
                val expanded = navExpanded && !focusTransitioning
                val canCollapse = !focusTransitioning
                // Focusing a sidebar item expands the rail, except during a transition, when focus
                // landing there is not treated as the viewer's choice.
                val expandSidebarOnFocus: () -> Unit = { if (!focusTransitioning) navExpanded = true }
                // The requester that D-pad right from the sidebar targets. Detail destinations
                // give null, so the sidebar sets no right target and falls back to moving focus
                // right.
                val contentEntry = when (selectedDestination) {
                    TvDestination.Home -> homeFocus
                    TvDestination.Search -> searchFocus
                    is TvDestination.Library -> libraryFocus
                    TvDestination.Playlist -> playlistFocus
                    TvDestination.Settings -> settingsFocus
                    else -> null
                }
                // Picking All Libraries only shows the overlay. It does not change the destination,
                // touch history or start a focus transition, so the sidebar can take focus back
                // when the overlay is dismissed. While the overlay is visible, other sidebar
                // selections are ignored.
                val openDestinationFromSidebar: (TvDestination) -> Unit = { next ->
                    if (next == TvDestination.AllLibraries) {
                        showAllLibraries = true
                    } else {
                        if (!showAllLibraries) {
                            selectSidebarDestination(navigationHistory, scope, showAllLibrariesState, destinationState, focusTransitioningState, navExpandedState, sidebarFocus, focusManager, next)
                        }
                    }
                }
                // The sidebar receives the collapsed or expanded state, the shared focus
                // requesters and the same selection callback for every entry.
                TvSidebar(
                    libraries = railLibraries,
                    accountName = accountName,
                    destination = selectedDestination,
                    expanded = expanded,
                    focusEnabled = canCollapse,
                    onFocus = expandSidebarOnFocus,
                    selectedFocusRequester = sidebarFocus,
                    allLibrariesFocusRequester = allLibrariesFocus,
                    contentFocusRequester = contentEntry,
                    onSelect = openDestinationFromSidebar,
                )
                // Detail destinations wrap their content in a focus group whose exit handler lets
                // only a left move out, sending it to the sidebar's selected item. Exits up, down
                // or right are cancelled and focus stays in the detail screen.
                val isDetailFocusDestination = selectedDestination is TvDestination.MovieDetail ||
                    selectedDestination is TvDestination.ShowDetail ||
                    selectedDestination is TvDestination.Season
                Box(
                    Modifier.fillMaxHeight().weight(1f).then(
                        if (isDetailFocusDestination) {
                            Modifier
                                .focusProperties {
                                    onExit = {
                                        if (requestedFocusDirection == FocusDirection.Left) {
                                            sidebarFocus.requestFocus()
                                        } else cancelFocusChange()
                                    }
                                }
                                .focusGroup()
                        } else Modifier
                    ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    when (selectedDestination) {
                        // Home reports focus through contentFocusResolved; onNoContent instead
                        // ends the transition on the sidebar when Home has nothing to focus.
                        TvDestination.Home -> TvHomeScreen(
                            graph = graph,
                            libraries = libraries,
                            initialFocusRequester = homeFocus,
                            sidebarFocusRequester = sidebarFocus,
                            onContentFocused = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onNoContent = { sidebarFocusResolved(scope, focusTransitioningState, navExpandedState, sidebarFocus) },
                            onPlay = { item -> startContinueWatching(graph, item) },
                            onOpenMovie = { library, movie ->
                                open(
                                    navigationHistory,
                                    focusManager,
                                    focusTransitioningState,
                                    navExpandedState,
                                    destinationState,
                                    TvDestination.MovieDetail(library, movie),
                                )
                            },
                            onOpenShow = { library, show -> openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, show) },
                        )
                        TvDestination.Search -> TvSearchScreen(
                            graph = graph,
                            libraries = libraries,
                            initialFocusRequester = searchFocus,
                            sidebarFocusRequester = sidebarFocus,
                            onContentFocused = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onOpenMovie = { library, movie -> open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie)) },
                            onOpenShow = { library, show -> openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, show) },
                        )
                        is TvDestination.Library -> {
                            val library = selectedDestination.library
                            // The live TV pseudo-library opens a landing screen instead of a
                            // browse screen and never reaches the browse memories.
                            if (library.type == "live_tv") {
                                TvLiveLibraryLanding(
                                    initialFocusRequester = libraryFocus,
                                    sidebarFocusRequester = sidebarFocus,
                                    onContentFocused = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                                )
                            } else {
                                // Related results, such as provider or actor filters, arrive as
                                // Library destinations with extra fields, and onClearRelated
                                // unwinds back to the plain library entry.
                                TvLibraryScreen(
                                    graph = graph,
                                    library = library,
                                    onOpenMovie = { movie -> open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie)) },
                                    onOpenShow = { show -> openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, show) },
                                    onContentFocused = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                                    initialFocusRequester = libraryFocus,
                                    sidebarFocusRequester = sidebarFocus,
                                    initialProvider = selectedDestination.provider,
                                    initialActorPpkey = selectedDestination.actorPpkey,
                                    resultTitle = selectedDestination.resultTitle,
                                    browseMemory = libraryBrowseMemories.getOrPut(library.federatedId) { TvLibraryBrowseMemory() },
                                    onClearRelated = {
                                        clearRelatedResult(
                                            navigationHistory,
                                            focusManager,
                                            focusTransitioningState,
                                            navExpandedState,
                                            destinationState,
                                            scope,
                                            sidebarFocus,
                                            library,
                                        )
                                    },
                                )
                            }
                        }
                        is TvDestination.MovieDetail -> TvMovieDetailScreen(
                            graph = graph,
                            library = selectedDestination.library,
                            movie = selectedDestination.movie,
                            onBack = { back(navigationHistory, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocus, focusManager) },
                            onContentFocused = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onPlay = { movie, movieDetail, selectedVersion ->
                                startMovie(graph, selectedDestination.library, movie, movieDetail, selectedVersion)
                            },
                            onOpenMedia = { mediaType, libraryId, mediaId, mediaTitle ->
                                openMetadataMedia(librariesState, scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, selectedDestination.library, mediaType, libraryId, mediaId, mediaTitle)
                            },
                            onFilter = { provider, providerTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, provider = provider, resultTitle = providerTitle))
                            },
                            onActorPpkey = { actor, actorTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, actorPpkey = actor, resultTitle = actorTitle))
                            },
                        )
                        is TvDestination.ShowDetail -> TvShowDetailScreen(
                            graph = graph,
                            library = selectedDestination.library,
                            show = selectedDestination.show,
                            initialSeasons = selectedDestination.seasons,
                            onBack = { back(navigationHistory, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocus, focusManager) },
                            onContentFocused = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onOpenSeason = { seasonId, startTransition, loadedSeasons ->
                                val nextDestination = TvDestination.Season(
                                    library = selectedDestination.library,
                                    show = selectedDestination.show,
                                    seasonId = seasonId,
                                    seasons = loadedSeasons,
                                )
                                if (startTransition) {
                                    // With startTransition the season replaces the show detail
                                    // without pushing history. For example, history [Home] on
                                    // ShowDetail becomes history [Home] on Season, so back goes
                                    // straight to Home; the open path would push ShowDetail first.
                                    beginFocusTransition(focusManager, focusTransitioningState, navExpandedState)
                                    destination = nextDestination
                                } else {
                                    open(
                                        navigationHistory,
                                        focusManager,
                                        focusTransitioningState,
                                        navExpandedState,
                                        destinationState,
                                        nextDestination,
                                    )
                                }
                            },
                            onOpenMedia = { mediaType, libraryId, mediaId, mediaTitle ->
                                openMetadataMedia(librariesState, scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, selectedDestination.library, mediaType, libraryId, mediaId, mediaTitle)
                            },
                            onFilter = { provider, providerTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, provider = provider, resultTitle = providerTitle))
                            },
                            onActorPpkey = { actor, actorTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, actorPpkey = actor, resultTitle = actorTitle))
                            },
                        )
                        is TvDestination.Season -> TvSeasonEpisodesScreen(
                            graph = graph,
                            library = selectedDestination.library,
                            show = selectedDestination.show,
                            initialSeasonId = selectedDestination.seasonId,
                            initialSeasons = selectedDestination.seasons,
                            onBack = { back(navigationHistory, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocus, focusManager) },
                            onContentFocused = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                            onPlay = { episode, seasonEpisodes, episodeSeason, selectedVersion ->
                                startEpisode(
                                    graph,
                                    selectedDestination.library,
                                    selectedDestination.show,
                                    episodeSeason.id,
                                    episode,
                                    seasonEpisodes,
                                    selectedVersion,
                                )
                            },
                            onOpenMedia = { mediaType, libraryId, mediaId, mediaTitle ->
                                openMetadataMedia(librariesState, scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, selectedDestination.library, mediaType, libraryId, mediaId, mediaTitle)
                            },
                            onFilter = { provider, providerTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, provider = provider, resultTitle = providerTitle))
                            },
                            onActorPpkey = { actor, actorTitle ->
                                open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Library(selectedDestination.library, actorPpkey = actor, resultTitle = actorTitle))
                            },
                        )
                        // Playlist movies are converted to movies before opening detail.
                        TvDestination.Playlist -> TvPlaylistScreen(
                            graph = graph,
                            libraries = libraries,
                            contentFocus = playlistFocus,
                            sidebarFocus = sidebarFocus,
                            onOpenMovie = { library, movie -> open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie.asMovie())) },
                            onOpenShow = { library, show ->
                                val summary = show.asShow()
                                val seasonId = show.seasonId
                                if (seasonId != null) {
                                    // A playlist show that names a season opens it directly with
                                    // no preloaded seasons, while one without a season goes
                                    // through openShow's season lookup.
                                    open(navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Season(library, summary, seasonId))
                                } else {
                                    openShow(scope, graph, navigationHistory, focusManager, focusTransitioningState, navExpandedState, destinationState, library, summary)
                                }
                            },
                            onPlayEpisode = { library, episode -> startPlaylistEpisode(graph, library, episode) },
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                        )
                        // Settings receives the full known list, including the live TV and
                        // playlist entries, not just the server libraries.
                        TvDestination.Settings -> TvSettingsScreen(
                            graph = graph,
                            libraries = knownLibraries,
                            contentFocus = settingsFocus,
                            sidebarFocus = sidebarFocus,
                            onContentFocus = { contentFocusResolved(focusTransitioningState, destinationState, navExpandedState) },
                        )
                        // All Libraries never becomes the destination through the sidebar
                        // callback, which opens the overlay instead; the branch draws nothing.
                        TvDestination.AllLibraries -> Unit
                        // Covers the case where no destination has been set, for example before
                        // Home is assigned.
                        null -> TvMessage("표시할 라이브러리가 없습니다.")
                    }
                }
            }
        }

        // Drawn after the main row inside the same Box, so the overlay sits above the sidebar and
        // content.
        if (showAllLibraries) {
            TvAllLibrariesOverlay(
                knownLibraries,
                {
                    // Dismissing hides the overlay and expands the rail. One frame later focus
                    // goes to the All Libraries item; runCatching covers the case where that item
                    // holds the selected requester instead.
                    showAllLibraries = false
                    navExpanded = true
                    scope.launch {
                        withFrameNanos {}
                        runCatching { allLibrariesFocus.requestFocus() }
                    }
                },
            ) { library ->
                showAllLibraries = false
                // Choosing a library closes the overlay first, then opens that library (or, for the
                // playlist entry, the playlist) through the normal navigation path.
                open(
                    navigationHistory,
                    focusManager,
                    focusTransitioningState,
                    navExpandedState,
                    destinationState,
                    sidebarDestination(library),
                )
            }
        }

        // Aligned to the top end of the root Box, so the clock floats over whichever screen is
        // shown.
        TvClock(Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 22.dp), false)
        // Placed after the screens so the player covers them whenever a session exists; it draws
        // nothing otherwise.
        TvPlaybackOverlay(graph)
        // An admin's stop notice stays until the viewer dismisses it.
        adminNotice?.let { notice ->
            AlertDialog(
                onDismissRequest = graph.playbackAdminNoticeStore::dismiss,
                confirmButton = { TextButton(onClick = graph.playbackAdminNoticeStore::dismiss) { Text("확인") } },
                text = { Text(notice) },
            )
        }
    }
}

// Top-level helpers for the authenticated TV app root: reading and writing its observed state,
// and the focus, navigation and back-stack logic built on it.

private fun <T> readObservedValue(state: MutableState<T>): T = state.value

/**
 * Writes go through the holder, so snapshot observers such as the shell's composition pick up the
 * change.
 */
private fun <T> writeObservedValue(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Focus is force-cleared first so nothing in the old destination keeps it, then the transition
 * starts and the rail collapses. The new screen's content ends the transition by calling
 * contentFocusResolved.
 */
private fun beginFocusTransition(
    focusManager: FocusManager,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
) {
    focusManager.clearFocus(force = true)
    writeObservedValue(focusTransitioning, true)
    writeObservedValue(navExpanded, false)
}

/**
 * Ends a transition once content holds focus. The rail stays expanded only on Home and Playlist,
 * so opening a movie detail leaves it collapsed while Home shows it open.
 */
private fun contentFocusResolved(
    focusTransitioning: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    navExpanded: MutableState<Boolean>,
) {
    writeObservedValue(focusTransitioning, false)
    val shouldExpandNav = readObservedValue(destination)?.isTopLevel() == true
    writeObservedValue(navExpanded, shouldExpandNav)
}

/**
 * Ends a transition on the sidebar instead of the content: the rail expands and the helper focuses
 * the selected item after its delay.
 */
private fun sidebarFocusResolved(
    scope: CoroutineScope,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    sidebarFocusRequester: FocusRequester,
) {
    writeObservedValue(focusTransitioning, false)
    writeObservedValue(navExpanded, true)
    // Request sidebar focus after a short delay; a failed request is ignored.
    scope.launch { TvAuthenticatedAppSidebarFocus(sidebarFocusRequester) }
}

/**
 * The current destination is pushed before it is replaced, so back can return to it. From history
 * [] on Home, opening a movie gives history [Home] on MovieDetail; a null current destination
 * pushes nothing.
 */
private fun open(
    history: SnapshotStateList<TvDestination>,
    focusManager: FocusManager,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    next: TvDestination,
) {
    beginFocusTransition(focusManager, focusTransitioning, navExpanded)
    readObservedValue(destination)?.let(history::add)
    writeObservedValue(destination, next)
}

/**
 * Empty history falls back to Home. A top-level target returns immediately with the rail expanded
 * and focused; any other target starts a transition and waits for its content to take focus. For
 * example, [Home, Library] on MovieDetail pops Library and starts a transition.
 */
private fun back(
    history: SnapshotStateList<TvDestination>,
    scope: CoroutineScope,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    sidebarFocusRequester: FocusRequester,
    focusManager: FocusManager,
) {
    val previous = if (history.isEmpty()) TvDestination.Home else history.removeAt(history.lastIndex)
    if (previous.isTopLevel()) {
        writeObservedValue(focusTransitioning, false)
        writeObservedValue(navExpanded, true)
        writeObservedValue(destination, previous)
        scope.launch { TvAuthenticatedAppSidebarFocus(sidebarFocusRequester) }
    } else {
        beginFocusTransition(focusManager, focusTransitioning, navExpanded)
        writeObservedValue(destination, previous)
    }
}

// Returns to the most recent plain entry of the given library (no provider or actor filter),
// dropping everything stacked above it; falls back to a normal back step if there is none.
private fun clearRelatedResult(
    history: SnapshotStateList<TvDestination>,
    focusManager: FocusManager,
    focusTransitioning: MutableState<Boolean>,
    navExpanded: MutableState<Boolean>,
    destination: MutableState<TvDestination?>,
    scope: CoroutineScope,
    sidebarFocusRequester: FocusRequester,
    library: FederatedLibrary,
) {
    // indexOfLast picks the most recent plain entry for this library. The loop removes that entry
    // too, because it becomes the destination again. For example, [Home, Library(a), MovieDetail]
    // while on an actor-filtered Library(a) leaves [Home] with Library(a) shown.
    val baseIndex = history.indexOfLast {
        it is TvDestination.Library &&
            it.library.federatedId == library.federatedId &&
            it.provider.isBlank() &&
            it.actorPpkey.isBlank()
    }
    if (baseIndex >= 0) {
        beginFocusTransition(focusManager, focusTransitioning, navExpanded)
        val target = history[baseIndex]
        while (history.size > baseIndex) {
            history.removeAt(history.lastIndex)
        }
        writeObservedValue(destination, target)
    } else {
        back(history, scope, focusTransitioning, navExpanded, destination, sidebarFocusRequester, focusManager)
    }
}

/**
 * Only Home and Playlist count as top level. Search, Settings and libraries are not, which is why
 * the rail collapses once their content takes focus.
 */
private fun TvDestination.isTopLevel(): Boolean =
    this == TvDestination.Home || this == TvDestination.Playlist

/**
 * Navigation waits for the season request, so nothing changes on screen until it returns. Success
 * stores any preferred season and episode and then opens either a season directly or the show
 * detail with the loaded seasons; failure opens the show detail without seasons.
 */
private fun openShow(
    scope: kotlinx.coroutines.CoroutineScope,
    graph: AppGraph,
    history: SnapshotStateList<TvDestination>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    focusTransitioningState: MutableState<Boolean>,
    navExpandedState: MutableState<Boolean>,
    destinationState: MutableState<TvDestination?>,
    library: FederatedLibrary,
    show: ShowSummary,
) {
    scope.launch {
        when (val seasons = graph.showRepository.seasons(library.libraryId, show, library.federatedId)) {
            is Outcome.Ok -> {
                val normalizedSeasons = normalizeTvSeasons(seasons.value)
                // The preferred season is matched against the display number after normalisation,
                // not against raw season ids.
                val preferredSeason = show.preferredSeasonNumber?.let { preferredNumber ->
                    normalizedSeasons.firstOrNull { it.displaySeasonNo == preferredNumber }
                }
                if (preferredSeason != null) {
                    graph.showSeasonPreferenceStore.setSelectedSeason(
                        null,
                        federatedId = library.federatedId,
                        libraryId = library.libraryId,
                        showId = show.id,
                        seasonId = preferredSeason.id,
                    )
                    // An episode preference is stored only under a matched season, so a preferred
                    // episode without a matching season is not recorded.
                    show.preferredEpisodeNumber?.let { preferredEpisodeNumber ->
                        graph.showSeasonPreferenceStore.setPreferredEpisodeNumber(
                            null,
                            federatedId = library.federatedId,
                            libraryId = library.libraryId,
                            showId = show.id,
                            seasonId = preferredSeason.id,
                            episodeNumber = preferredEpisodeNumber,
                        )
                    }
                }
                // directEntrySeason decides from the library's season display mode whether the
                // show detail is skipped; a non-null result opens that season with the normalised
                // list attached.
                val directSeason = directEntrySeason(library.seasonDisplayMode, normalizedSeasons)
                if (directSeason != null) {
                    open(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.Season(library, show, directSeason.id, normalizedSeasons))
                } else {
                    open(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.ShowDetail(library, show, normalizedSeasons))
                }
            }
            is Outcome.Err -> {
                open(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.ShowDetail(library, show))
            }
        }
    }
}

/**
 * Opens a media item referenced from another item's metadata. Only the loaded tv and movie
 * libraries are searched, so a reference to any other library returns without navigating.
 */
private fun openMetadataMedia(
    librariesState: MutableState<List<FederatedLibrary>>,
    scope: kotlinx.coroutines.CoroutineScope,
    graph: AppGraph,
    history: SnapshotStateList<TvDestination>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    focusTransitioningState: MutableState<Boolean>,
    navExpandedState: MutableState<Boolean>,
    destinationState: MutableState<TvDestination?>,
    sourceLibrary: FederatedLibrary,
    mediaType: String,
    libraryViewId: Long,
    id: Long,
    title: String,
) {
    // Prefer the library on the same source server, then any library with a matching id.
    val destinationLibrary = readObservedValue(librariesState)
        .firstOrNull { it.libraryId == libraryViewId && it.sourceServerId == sourceLibrary.sourceServerId }
        ?: readObservedValue(librariesState).firstOrNull { it.libraryId == libraryViewId }
        ?: return
    // Only the "show" type is routed through the season lookup; every other type opens as a movie
    // built from id and title, with the other fields empty.
    if (mediaType == "show") {
        openShow(
            scope = scope,
            graph = graph,
            history = history,
            focusManager = focusManager,
            focusTransitioningState = focusTransitioningState,
            navExpandedState = navExpandedState,
            destinationState = destinationState,
            library = destinationLibrary,
            show = ShowSummary(id = id, title = title, libraryViewId = destinationLibrary.libraryViewId),
        )
    } else {
        // The target library's view id is copied into the stub movie so the detail screen has the
        // library context.
        open(
            history,
            focusManager,
            focusTransitioningState,
            navExpandedState,
            destinationState,
            TvDestination.MovieDetail(destinationLibrary, Movie(id, title, null, null, null, null, null, emptyList(), destinationLibrary.libraryViewId)),
        )
    }
}

/**
 * Back on Settings with empty history does not leave Settings; it only hands focus back to the
 * expanded sidebar. All other cases take a normal back step.
 */
private fun backFromDestination(history: SnapshotStateList<TvDestination>, destinationState: MutableState<TvDestination?>, scope: kotlinx.coroutines.CoroutineScope, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, sidebarFocusRequester: androidx.compose.ui.focus.FocusRequester, focusManager: androidx.compose.ui.focus.FocusManager) {
    if (readObservedValue(destinationState) == TvDestination.Settings && history.isEmpty()) {
        sidebarFocusResolved(scope, focusTransitioningState, navExpandedState, sidebarFocusRequester)
    } else {
        back(history, scope, focusTransitioningState, navExpandedState, destinationState, sidebarFocusRequester, focusManager)
    }
}

/**
 * Reselecting the current key only returns focus to the sidebar. Because detail screens share
 * their library's key, choosing Library(a) while on a movie in a does not navigate. Home and
 * Playlist reset history and focus the rail at once; other targets reset history and start a
 * transition.
 */
private fun selectSidebarDestination(history: SnapshotStateList<TvDestination>, scope: kotlinx.coroutines.CoroutineScope, showAllLibrariesState: MutableState<Boolean>, destinationState: MutableState<TvDestination?>, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, sidebarFocusRequester: androidx.compose.ui.focus.FocusRequester, focusManager: androidx.compose.ui.focus.FocusManager, destination: TvDestination) {
    if (destination == TvDestination.AllLibraries) {
        writeObservedValue(showAllLibrariesState, true)
    } else if (sidebarDestinationKey(destination) == sidebarDestinationKey(readObservedValue(destinationState))) {
        sidebarFocusResolved(scope, focusTransitioningState, navExpandedState, sidebarFocusRequester)
    } else if (destination == TvDestination.Home || destination == TvDestination.Playlist) {
        history.clear()
        writeObservedValue(destinationState, destination)
        writeObservedValue(focusTransitioningState, false)
        writeObservedValue(navExpandedState, true)
        scope.launch { TvAuthenticatedAppSidebarFocus(sidebarFocusRequester) }
    } else {
        beginFocusTransition(focusManager, focusTransitioningState, navExpandedState)
        history.clear()
        writeObservedValue(destinationState, destination)
    }
}

/**
 * Pushes the current destination and opens the movie detail, the same path the Home screen
 * callback takes inline.
 */
private fun openHomeMovie(history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination?>, library: FederatedLibrary, movie: Movie) {
    open(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie))
}

/**
 * Same push-and-open path as the Home variant, kept for the search results.
 */
private fun openSearchMovie(history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination?>, library: FederatedLibrary, movie: Movie) {
    open(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, movie))
}

/**
 * screen must be a Library destination; the cast throws otherwise. The movie opens within that
 * destination's library.
 */
private fun openLibraryMovie(screen: TvDestination, history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination?>, movie: Movie) {
    open(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail((screen as TvDestination.Library).library, movie))
}

/**
 * screen must be a MovieDetail destination, whose library is used for playback routing; the cast
 * throws otherwise.
 */
private fun startDetailMovie(graph: AppGraph, screen: TvDestination, movie: Movie, detail: MovieDetail, version: PlaybackVersionOption?) {
    startMovie(graph, (screen as TvDestination.MovieDetail).library, movie, detail, version)
}

/**
 * screen must be a Season destination; its library and show travel with the chosen season id into
 * startEpisode.
 */
private fun startSeasonEpisode(graph: AppGraph, screen: TvDestination, episode: Episode, episodes: List<Episode>, season: Season, version: PlaybackVersionOption?) {
    startEpisode(graph, (screen as TvDestination.Season).library, screen.show, season.id, episode, episodes, version)
}

/**
 * Converts the playlist entry with asMovie before opening, as the inline playlist callback does.
 */
private fun openPlaylistMovie(history: SnapshotStateList<TvDestination>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination?>, library: FederatedLibrary, item: PlaylistMovieItem) {
    open(history, focusManager, focusTransitioningState, navExpandedState, destinationState, TvDestination.MovieDetail(library, item.asMovie()))
}

/**
 * Same steps as the overlay's inline dismiss: hide, expand the rail and let the helper refocus the
 * All Libraries item.
 */
private fun dismissAllLibraries(scope: kotlinx.coroutines.CoroutineScope, showAllLibrariesState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, allLibrariesFocusRequester: androidx.compose.ui.focus.FocusRequester) {
    writeObservedValue(showAllLibrariesState, false)
    writeObservedValue(navExpandedState, true)
    scope.launch { TvAuthenticatedAppLibrariesFocus(allLibrariesFocusRequester) }
}

/**
 * Unlike the inline overlay path, which pushes the current destination, this clears history, so
 * back from the chosen library goes to Home.
 */
private fun openLibraryFromAllLibraries(history: SnapshotStateList<TvDestination>, showAllLibrariesState: MutableState<Boolean>, focusManager: androidx.compose.ui.focus.FocusManager, focusTransitioningState: MutableState<Boolean>, navExpandedState: MutableState<Boolean>, destinationState: MutableState<TvDestination?>, library: FederatedLibrary) {
    writeObservedValue(showAllLibrariesState, false)
    beginFocusTransition(focusManager, focusTransitioningState, navExpandedState)
    history.clear()
    writeObservedValue(destinationState, sidebarDestination(library))
}

/**
 * Collapsible navigation rail. It lists the fixed entries, the rail libraries and the trailing
 * entries, tracks which index is selected and wires explicit up and down focus links plus a
 * right-hand jump into content.
 */
@Composable
private fun TvSidebar(
    libraries: List<FederatedLibrary>,
    accountName: String,
    destination: TvDestination?,
    expanded: Boolean,
    focusEnabled: Boolean,
    onFocus: () -> Unit,
    selectedFocusRequester: FocusRequester,
    allLibrariesFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester?,
    onSelect: (TvDestination) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    var sidebarHasFocus by remember { mutableStateOf(false) }
    // The width animates between 210dp expanded and 54dp collapsed; labels are hidden by the items
    // themselves when collapsed.
    val width by animateDpAsState(
        targetValue = if (expanded) 210.dp else 54.dp,
        label = "sidebar-width",
    )
    // Order is Search, Home, rail libraries, All Libraries, Settings, and all index arithmetic
    // below assumes it. With three libraries the indices run 0 to 6, All Libraries at 5 and
    // Settings at 6.
    val destinations = remember(libraries) {
        listOf(TvDestination.Search, TvDestination.Home) +
            libraries.map(::sidebarDestination) +
            listOf(TvDestination.AllLibraries, TvDestination.Settings)
    }
    val destinationKeys = destinations.map(::sidebarDestinationKey)
    // New requesters are made whenever the key list changes, so a requester is never reused for a
    // different entry.
    val destinationFocusRequesters = remember(destinationKeys) {
        destinations.map { FocusRequester() }
    }
    // Matches by key, so a detail screen selects its own library when that library is on the rail.
    val exactSelectedIndex = destinations.indexOfFirst {
        sidebarDestinationKey(it) == sidebarDestinationKey(destination)
    }
    val allLibrariesIndex = destinations.indexOf(TvDestination.AllLibraries)
    // A library or detail destination whose library is not on the rail highlights All Libraries
    // instead; any unmatched remaining case leaves nothing selected.
    val effectiveSelectedIndex = when {
        exactSelectedIndex >= 0 -> exactSelectedIndex
        destination is TvDestination.Library ||
            destination is TvDestination.MovieDetail ||
            destination is TvDestination.ShowDetail ||
            destination is TvDestination.Season -> allLibrariesIndex
        else -> -1
    }
    // The selected item always carries the shared selection requester, so other code can focus it.
    // All Libraries carries the overlay's requester unless it is itself selected, and every other
    // item has its own.
    val sidebarFocusRequesters = destinations.indices.map { index ->
        when (index) {
            effectiveSelectedIndex -> selectedFocusRequester
            allLibrariesIndex -> allLibrariesFocusRequester
            else -> destinationFocusRequesters[index]
        }
    }

    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .onFocusChanged { sidebarHasFocus = it.hasFocus }
            .focusGroup()
            .onPreviewKeyEvent { event ->
                // D-pad right leaves the sidebar and moves into the content.
                if (contentFocusRequester != null &&
                    event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    // Content focus is tried first; if it fails or throws, focus moves right as a
                    // fallback. The event is consumed either way, so only key-down presses of
                    // D-pad right are handled here and key-up passes through.
                    if (!runCatching { contentFocusRequester.requestFocus() }.getOrDefault(false)) {
                        runCatching { focusManager.moveFocus(FocusDirection.Right) }
                    }
                    true
                } else {
                    false
                }
            }
            .background(Color(0xF2080D14))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SidebarAccount(
            accountName = accountName,
            expanded = expanded,
        )
        Spacer(Modifier.height(3.dp))
        // The first two entries, Search and Home, sit above the scrolling list and are always
        // visible.
        destinations.take(2).forEachIndexed { index, value ->
            TvSidebarDestinationItem(
                entry = value,
                index = index,
                expanded = expanded,
                selectedIndex = effectiveSelectedIndex,
                navigationFocus = sidebarFocusRequesters,
                contentFocusRequester = contentFocusRequester,
                focusEnabled = focusEnabled && (sidebarHasFocus || index == effectiveSelectedIndex),
                onFocus = onFocus,
                onSelect = onSelect,
            )
            // Spacing is added only between the two fixed items, not after Home.
            if (index < 1) Spacer(Modifier.height(1.dp))
        }
        // weight(1f) gives the scrolling library list whatever height the fixed entries leave.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 0.dp, top = 7.dp, end = 0.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // List item positions are offset by two to index into destinations and the requester
            // list.
            items(libraries.size) { index ->
                val libraryIndex = index + 2
                // While focus is outside the sidebar only the selected item can be focused, so
                // entering the rail from content lands on the current selection. During a
                // transition no item can be focused at all.
                TvSidebarDestinationItem(
                    entry = destinations[libraryIndex],
                    index = libraryIndex,
                    expanded = expanded,
                    selectedIndex = effectiveSelectedIndex,
                    navigationFocus = sidebarFocusRequesters,
                    contentFocusRequester = contentFocusRequester,
                    focusEnabled = focusEnabled &&
                        (sidebarHasFocus || libraryIndex == effectiveSelectedIndex),
                    onFocus = onFocus,
                    onSelect = onSelect,
                )
            }
        }
        // The trailing entries are All Libraries and Settings, indexed after the fixed entries and
        // the libraries.
        destinations.drop(2 + libraries.size).forEachIndexed { index, value ->
            val destinationIndex = index + 2 + libraries.size
            TvSidebarDestinationItem(
                entry = value,
                index = destinationIndex,
                expanded = expanded,
                selectedIndex = effectiveSelectedIndex,
                navigationFocus = sidebarFocusRequesters,
                contentFocusRequester = contentFocusRequester,
                focusEnabled = focusEnabled &&
                    (sidebarHasFocus || destinationIndex == effectiveSelectedIndex),
                onFocus = onFocus,
                onSelect = onSelect,
            )
            // lastIndex minus the offset counts the trailing entries after the first; with two
            // trailing entries only index 0 gets a spacer, so Settings has none below it.
            if (index < destinations.lastIndex - (2 + libraries.size)) Spacer(Modifier.height(1.dp))
        }
    }
}

/**
 * Reads the rail's focus flag from its holder.
 */
private fun tvSidebarHasFocus(sidebarHasFocus: MutableState<Boolean>): Boolean =
    sidebarHasFocus.value

/**
 * Writes the rail's focus flag through its holder.
 */
private fun setTvSidebarHasFocus(sidebarHasFocus: MutableState<Boolean>, value: Boolean) {
    sidebarHasFocus.value = value
}

/**
 * Returns the current width in plain dp units as a float.
 */
private fun tvSidebarWidth(width: State<Dp>): Float =
    width.value.value

// Library entries follow the two fixed destinations at the top of the sidebar.
@Composable
private fun LazyItemScope.tvSidebarLibraryItem(
    entries: List<TvDestination>,
    expanded: Boolean,
    selectedIndex: Int,
    navigationFocus: List<FocusRequester>,
    contentFocusRequester: FocusRequester,
    focusEnabled: Boolean,
    onFocus: () -> Unit,
    onSelect: (TvDestination) -> Unit,
    sidebarHasFocus: MutableState<Boolean>,
    libraryIndex: Int
) {
    // libraryIndex counts within the library list only, so library 0 maps to entry 2, after Search
    // and Home.
    val index = libraryIndex + 2
    TvSidebarDestinationItem(
        entries[index],
        index,
        expanded,
        selectedIndex,
        navigationFocus,
        contentFocusRequester,
        focusEnabled && (tvSidebarHasFocus(sidebarHasFocus) || index == selectedIndex),
        onFocus,
        onSelect
    )
}

/**
 * Takes its initial the same way as AvatarInitialBadge; the name is shown only while the rail is
 * expanded and is cut with an ellipsis.
 */
@Composable
private fun SidebarAccount(accountName: String, expanded: Boolean) {
    val initial = accountName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(tvBlue.copy(alpha = 0.90f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(text = initial, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        if (expanded) {
            Text(
                text = accountName,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                color = tvText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun TvSidebarDestinationItem(
    entry: TvDestination,
    index: Int,
    expanded: Boolean,
    selectedIndex: Int,
    navigationFocus: List<FocusRequester>,
    contentFocusRequester: FocusRequester?,
    focusEnabled: Boolean,
    onFocus: () -> Unit,
    onSelect: (TvDestination) -> Unit,
) {
    // tv and live_tv libraries get the live TV icon and other libraries the library icon, each
    // labelled with its name; fixed entries use fixed labels.
    val (icon, label) = when {
        entry == TvDestination.Home -> Icons.Filled.Home to "홈"
        entry == TvDestination.Search -> Icons.Filled.Search to "검색"
        entry is TvDestination.Library -> {
            (if (entry.library.type in setOf("tv", "live_tv")) Icons.Filled.LiveTv else Icons.Filled.VideoLibrary) to entry.library.name
        }
        entry == TvDestination.Playlist -> Icons.AutoMirrored.Filled.PlaylistPlay to "재생목록"
        entry == TvDestination.AllLibraries -> Icons.Filled.VideoLibrary to "모든 라이브러리"
        entry == TvDestination.Settings -> Icons.Filled.Settings to "설정"
        else -> Icons.Filled.VideoLibrary to ""
    }
    // Selection is by index, matching the effective index computed by the sidebar.
    val selected = index == selectedIndex
    // Remembered per entry and callback. It logs the entry's key when debug logging is enabled for
    // that tag, then forwards to onFocus.
    val onFocusSidebarDestination = remember(entry, onFocus) {
        {
            if (Log.isLoggable("MaruFocus", Log.DEBUG)) {
                Log.d("MaruFocus", "sidebar=${sidebarDestinationKey(entry)}")
            }
            onFocus()
            Unit
        }
    }
    // Up and down neighbours come from the requester list; getOrNull yields null past either end,
    // which SidebarItem turns into a cancelled move.
    SidebarItem(
        icon = icon,
        label = label,
        expanded = expanded,
        selected = selected,
        onFocus = onFocusSidebarDestination,
        itemFocusRequester = navigationFocus[index],
        upFocusRequester = navigationFocus.getOrNull(index - 1),
        downFocusRequester = navigationFocus.getOrNull(index + 1),
        contentFocusRequester = contentFocusRequester,
        focusEnabled = focusEnabled,
        onClick = remember(entry, onSelect) { { onSelect(entry) } },
    )
}

/**
 * Detail destinations share their library's key, so they compare equal to that library's rail
 * entry. A null destination falls to the else branch and gets "detail".
 */
private fun sidebarDestinationKey(destination: TvDestination?): String = when (destination) {
    TvDestination.Home -> "home"
    TvDestination.Search -> "search"
    is TvDestination.Library -> "library:${destination.library.federatedId}"
    is TvDestination.MovieDetail -> "library:${destination.library.federatedId}"
    is TvDestination.ShowDetail -> "library:${destination.library.federatedId}"
    is TvDestination.Season -> "library:${destination.library.federatedId}"
    TvDestination.Playlist -> "playlist"
    TvDestination.AllLibraries -> "all-libraries"
    TvDestination.Settings -> "settings"
    else -> "detail"
}

@Composable
private fun SidebarItem(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    expanded: Boolean,
    selected: Boolean,
    onFocus: () -> Unit,
    itemFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    downFocusRequester: FocusRequester?,
    contentFocusRequester: FocusRequester?,
    focusEnabled: Boolean,
    onClick: () -> Unit,
) {
    // Rebuilt only when a neighbour, the content target or focusEnabled changes. canFocus follows
    // focusEnabled, and up and down links are explicit so movement does not depend on geometry.
    val sidebarFocusProperties = remember(upFocusRequester, focusEnabled, downFocusRequester, contentFocusRequester) {
        { focusProperties: FocusProperties ->
            focusProperties.canFocus = focusEnabled
            // At either end of the list, focus is kept from leaving the sidebar vertically.
            if (upFocusRequester == null) {
                focusProperties.up = FocusRequester.Cancel
            } else {
                focusProperties.up = upFocusRequester
            }
            if (downFocusRequester == null) {
                focusProperties.down = FocusRequester.Cancel
            } else {
                focusProperties.down = downFocusRequester
            }
            if (contentFocusRequester != null) {
                // Right is set only when a content target exists; otherwise focus search or the
                // sidebar's key handler decides.
                focusProperties.right = contentFocusRequester
            }
            Unit
        }
    }
    // Only a gain of focus calls onFocus; losing focus does nothing.
    val onFocusChanged = remember(onFocus) { { focused: Boolean -> if (focused) onFocus() } }
    // A selected item focuses in orange and any other item in blue, so the highlight shows which
    // entry is current.
    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .focusRequester(itemFocusRequester)
            .focusProperties(sidebarFocusProperties),
        focusColor = if (selected) tvOrange else tvBlue,
        onFocused = onFocusChanged,
    ) { focused ->
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, tint = if (focused) tvText else tvSecondary, modifier = Modifier.size(15.dp))
            if (expanded) {
                Text(
                    label,
                    color = if (focused) tvText else tvSecondary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 11.2.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Composable content of a sidebar item: a highlighted row with an accent bar, an icon,
// and an optional label that appears when the sidebar is expanded.
@Composable
private fun BoxScope.SidebarItemContent(
    selected: Boolean,
    focused: Boolean,
    expanded: Boolean,
    icon: ImageVector,
    label: String,
) {
    // Focus wins over selection for the row background, and an unselected, unfocused row is
    // transparent.
    val background = when { focused -> Color.White.copy(alpha = 0.15f); selected -> tvOrange.copy(alpha = 0.10f); else -> Color.Transparent }
    Row(modifier = Modifier.fillMaxSize().background(background, RoundedCornerShape(7.dp)).padding(horizontal = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        // The accent bar is orange for the selected item even when focused, blue for a focused
        // unselected item and hidden otherwise.
        Box(modifier = Modifier.width(3.dp).height(19.dp).background(if (!focused && !selected) Color.Transparent else if (selected) tvOrange else tvBlue, RoundedCornerShape(2.dp)))
        // Unlike SidebarItem, the icon uses the label as its content description.
        Icon(icon, label, tint = if (selected) tvOrange else tvText, modifier = Modifier.padding(start = 7.dp).size(17.dp))
        if (expanded) Text(label, color = tvText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.padding(start = 9.dp).weight(1f))
    }
}

// Overlay that lists every federated library, de-duplicated by id and sorted by name,
// with a back handler and initial focus on the first entry.
@Composable
private fun TvAllLibrariesOverlay(
    libraries: List<FederatedLibrary>,
    onDismiss: () -> Unit,
    onSelect: (FederatedLibrary) -> Unit,
) {
    // distinctBy keeps the first library for each id, and ties on name are ordered by id, so the
    // order is stable across recompositions.
    val sortedLibraries = remember(libraries) {
        libraries
            .distinctBy { it.federatedId }
            .sortedWith(compareBy({ it.name }, { it.federatedId }))
    }
    // Requesters are rebuilt only when the id list changes, one per library, keeping index-based
    // links aligned with the sorted list.
    val focusRequesters = remember(sortedLibraries.map { it.federatedId }) {
        List(sortedLibraries.size) { FocusRequester() }
    }

    // Back closes the overlay through onDismiss; the shell's back handling does not run while it
    // is shown.
    BackHandler(onBack = onDismiss)
    LaunchedEffect(sortedLibraries) {
        // Let the list lay out before focusing its first entry.
        delay(60)
        // An empty list has no first requester, and a failed request is absorbed by runCatching.
        focusRequesters.firstOrNull()?.let { firstItem -> runCatching { firstItem.requestFocus() } }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB8000000)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(360.dp)
                .background(Color(0xFF080D14))
                .padding(horizontal = 18.dp, vertical = 22.dp)
                .focusGroup()
                .onPreviewKeyEvent { event ->
                    when (event.type) {
                        // Left and right key-downs are consumed, so D-pad focus cannot leave the
                        // panel sideways; only up, down and selection move within it.
                        KeyEventType.KeyDown -> when (event.key) {
                            Key.DirectionLeft, Key.DirectionRight -> true
                            else -> false
                        }
                        else -> false
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "모든 라이브러리", color = tvText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The count is of the de-duplicated list, not the input.
            Text(
                text = "접근 가능한 라이브러리 ${sortedLibraries.size}개",
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                color = tvMuted,
                fontSize = 12.sp
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                itemsIndexed(
                    sortedLibraries,
                    key = { _, library -> library.federatedId }
                ) { index, library ->
                    val nextRequester = focusRequesters.getOrNull((index + 1).coerceAtMost(focusRequesters.lastIndex))
                    // Neighbours are clamped at the ends, so the first item's previous and the
                    // last item's next point to themselves. With three items, index 0 links back
                    // to 0 and forward to 1, and index 2 links forward to 2.
                    val previousRequester = focusRequesters.getOrNull((index - 1).coerceAtLeast(0))
                    // No entry is marked selected; the overlay only offers a choice.
                    TvLibraryMenuItem(
                        library = library,
                        selected = false,
                        onSelect = { onSelect(library) },
                        focusRequester = focusRequesters.getOrNull(index),
                        nextFocusRequester = nextRequester,
                        previousFocusRequester = previousRequester
                    )
                }
            }
        }
    }
}

/**
 * Starts playback of a movie. The video queue is replaced with this movie's parts for part-to-part
 * moves, audio is paused, and a session starts on the chosen part.
 */
private fun startMovie(
    graph: AppGraph,
    library: FederatedLibrary,
    movie: Movie,
    detail: MovieDetail,
    selectedVersion: PlaybackVersionOption? = null,
) {
    val parts = detail.parts
    // The part comes from the chosen version, else the first part in the detail, else the movie's
    // primary part, else 0.
    val partId = selectedVersion?.partId ?: parts.firstOrNull()?.partId ?: movie.primaryPartId ?: 0L
    // The queue is cleared before the parts are set, so no episode list from an earlier session
    // offers next or previous items.
    graph.videoPlaybackQueue.clear()
    graph.videoPlaybackQueue.setMovieParts(movie.id, movie.title, movie.viewItemId, parts)
    graph.audioPlaybackManager.pause()
    // The library view id and view item prefer the movie's own values and fall back to the library
    // and the detail. Manual selection and audio language are set only when a version was picked.
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId,
            movie.title,
            movie.id,
            federatedId = library.federatedId,
            libraryViewId = movie.libraryViewId ?: library.libraryViewId,
            viewItemId = movie.viewItemId ?: detail.viewItemId,
            manualPartSelection = selectedVersion != null,
            selectedAudioLang = selectedVersion?.dubbedLanguage,
        ),
    )
}

/**
 * Starts an episode with the season's episodes as the queue, so the overlay can offer next and
 * previous items.
 */
private fun startEpisode(
    graph: AppGraph,
    library: FederatedLibrary,
    show: ShowSummary,
    seasonId: Long,
    episode: Episode,
    episodes: List<Episode>,
    selectedVersion: PlaybackVersionOption? = null,
) {
    graph.videoPlaybackQueue.clear()
    graph.videoPlaybackQueue.setEpisodes(episodes)
    graph.audioPlaybackManager.pause()
    // The part prefers the chosen version, then the episode's own part, then 0. A missing title
    // becomes a numbered fallback, and a missing number leaves that suffix empty.
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId = selectedVersion?.partId ?: episode.partId ?: 0L,
            title = episode.title ?: "에피소드 ${episode.episodeNumber ?: ""}",
            itemId = episode.id,
            federatedId = library.federatedId,
            libraryViewId = episode.libraryViewId ?: library.libraryViewId,
            viewItemId = episode.viewItemId,
            manualPartSelection = selectedVersion != null,
            selectedAudioLang = selectedVersion?.dubbedLanguage,
            showId = show.id,
            seasonId = seasonId,
        ),
    )
}

/**
 * Resumes from the saved position. The queue is cleared and nothing is added, so the player offers
 * no next or previous item.
 */
private fun startContinueWatching(graph: AppGraph, item: ContinueWatchingItem) {
    graph.videoPlaybackQueue.clear()
    graph.audioPlaybackManager.pause()
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId = item.partId,
            title = item.displayTitle,
            itemId = item.metadataItemId,
            startMs = item.positionMs,
            federatedId = item.federatedId,
            libraryViewId = item.libraryViewId,
            viewItemId = item.viewItemId,
            showId = item.showId,
            seasonId = item.seasonId,
        ),
    )
}

/**
 * Plays a playlist episode with an empty queue. A blank title falls back to a numbered title, and
 * the federated id is the routing id of the item's source, or null when it has no source.
 */
private fun startPlaylistEpisode(graph: AppGraph, library: FederatedLibrary, item: PlaylistEpisodeItem) {
    graph.videoPlaybackQueue.clear()
    graph.audioPlaybackManager.pause()
    graph.videoSessionController.start(
        VideoSessionRequest(
            partId = item.partId ?: 0L,
            title = item.title.takeIf(String::isNotBlank)
                ?: "에피소드 ${item.episodeNumber ?: ""}",
            itemId = item.metadataItemId,
            federatedId = item.source?.routingId(),
            libraryViewId = item.libraryViewId,
            viewItemId = item.viewItemId,
            showId = item.showId,
            seasonId = item.seasonId,
        ),
    )
}

/**
 * Shows the player while a session exists and nothing otherwise. Neighbour items and parts are
 * looked up from the queue by the current ids on each recomposition.
 */
@Composable
private fun TvPlaybackOverlay(graph: AppGraph) {
    val session by graph.videoSessionController.session.collectAsStateWithLifecycle()
    val queue by graph.videoPlaybackQueue.episodes.collectAsStateWithLifecycle()
    val current = session ?: return
    val next = graph.videoPlaybackQueue.next(current.itemId)
    val previous = graph.videoPlaybackQueue.previous(current.itemId)
    val nextPart = graph.videoPlaybackQueue.nextPart(current.partId)
    val previousPart = graph.videoPlaybackQueue.previousPart(current.partId)

    // Picking an item from the queue, or moving to the next or previous item, replaces the session
    // through forQueue. Part moves keep the item and restart at 0ms.
    PlaybackScreen(
        current.partId,
        current.title,
        current.itemId,
        current.startMs,
        current.federatedId,
        current.libraryViewId,
        current.viewItemId,
        current.manualPartSelection,
        current.selectedAudioLang,
        current.startPaused,
        current.restoreOrientation,
        queue,
        { graph.videoSessionController.replace(current.forQueue(it)) },
        VideoPresentation.FULL,
        true,
        onClose = graph.videoSessionController::close,
        onNext = next?.let { { graph.videoSessionController.replace(current.forQueue(it)) } },
        onPrevious = previous?.let { { graph.videoSessionController.replace(current.forQueue(it)) } },
        onNextPart = nextPart?.let {
            { graph.videoSessionController.replace(current.copy(partId = it.partId, startMs = 0L)) }
        },
        onPreviousPart = previousPart?.let {
            { graph.videoSessionController.replace(current.copy(partId = it.partId, startMs = 0L)) }
        },
    )
}

/**
 * copy keeps the session's routing fields, such as federated id, library view and show, and
 * replaces only the part, title, item and view item, starting from 0ms.
 */
private fun VideoSessionRequest.forQueue(item: VideoQueueItem): VideoSessionRequest =
    copy(
        partId = item.partId,
        title = item.title ?: "에피소드 ${item.episodeNumber ?: ""}",
        itemId = item.itemId,
        startMs = 0L,
        viewItemId = item.viewItemId,
    )

/**
 * Arguments are positional; the fields a playlist entry lacks are passed as null and an empty
 * list.
 */
private fun PlaylistMovieItem.asMovie() = Movie(
    metadataItemId,
    title,
    year,
    thumbUrl,
    null,
    null,
    null,
    emptyList(),
    libraryViewId,
    viewItemId,
)

/**
 * Only the fields the playlist entry carries are set; the rest keep ShowSummary's defaults.
 */
private fun PlaylistShowItem.asShow() = ShowSummary(
    id = showId,
    title = showTitle,
    thumbUrl = showThumbUrl,
    libraryViewId = libraryViewId,
    viewItemId = viewItemId,
)
