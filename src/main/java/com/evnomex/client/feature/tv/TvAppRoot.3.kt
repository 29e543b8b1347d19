package com.evnomex.client.feature.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.auth.canAddTvAccount
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.launch

// Startup screen that lets the viewer pick a saved account (four tiles per row, plus an "add" tile).
@Composable
private fun TvStartupAccountPicker(
    compact: Boolean,
    accounts: List<ServerConnection>,
    graph: AppGraph,
    onSelected: () -> Unit,
    onAddAccount: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val firstFocus = remember { FocusRequester() }
    // A null entry is appended as the "add" tile, so the grid is never empty. For example, 5
    // accounts plus null gives rows of 4 and 2, and no accounts gives one row holding only the add
    // tile.
    val rows: List<List<ServerConnection?>> = (accounts + listOf(null)).chunked(4)
    // Keyed on the account count, so focus moves back to the first tile whenever an account is
    // added or removed.
    LaunchedEffect(accounts.size) {
        firstFocus.requestFocus()
    }

    fun selectAccount(account: ServerConnection) {
        // Ignores further presses while a restore is running, so only one session restore is in
        // flight at a time.
        if (busy) return
        busy = true
        message = null
        scope.launch {
            runCatching { graph.restoreSavedServerSession(account.id) }
                .onSuccess { selected ->
                    if (selected == null) {
                        message = "저장된 계정을 찾지 못했습니다."
                    } else {
                        onSelected()
                    }
                }
                .onFailure { throwable ->
                    message = throwable.message ?: "계정 불러오기에 실패했습니다."
                }
                .also {
                    // Runs after both the success and failure branches, so the busy flag is always
                    // cleared.
                    busy = false
                }
        }
    }

    CinematicBackground {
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
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(if (compact) 18.dp else 26.dp),
            ) {
                rows.forEachIndexed { rowIndex, rowAccounts ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(if (compact) 30.dp else 38.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowAccounts.forEachIndexed { columnIndex, account ->
                            val autoLogin = account?.let { graph.savedServerStore.isAutoLogin(it.id) } == true
                            // A null account stands for the add tile, so pressing it calls
                            // onAddAccount instead of selecting an account.
                            val autoSelect = remember(account, onAddAccount, scope, graph, onSelected) {
                                    { account?.let(::selectAccount) ?: onAddAccount() }
                                }
                            // The flat index is rowIndex * 4 + columnIndex, matching the chunk
                            // size of 4. Index 0 is the first account, or the add tile when there
                            // are no accounts.
                            val tileModifier = if (rowIndex * 4 + columnIndex == 0) Modifier.focusRequester(firstFocus) else Modifier
                            TvAccountProfileTile(account, compact, autoLogin, autoSelect, tileModifier)
                        }
                    }
                }
            }
            if (!canAddTvAccount(accounts.size)) {
                Text(
                    "이 TV에는 계정을 최대 8개까지 저장할 수 있습니다.",
                    color = TvMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 18.dp),
                )
            }
            if (busy) {
                Text("로그인 중…", color = TvMuted, modifier = Modifier.padding(top = 14.dp))
            }
            message?.let {
                Text(it, color = TvOrange, modifier = Modifier.padding(top = 14.dp))
            }
        }
    }
}
