/*
 * Builds the device settings screen: a page switcher whose HOME page lists the other pages, and
 * whose other pages edit stores held by the app graph. TvSettingsScreen keeps the current page and
 * hands it to a per-page composable. Most pages are lists of TvChoiceSetting values shown through
 * TvChoiceSettingsPage, which opens a choice list next to the chosen row and returns focus to that
 * row afterwards. Stores that expose flows refresh their pages by recomposition, while stores read
 * directly are read again when a revision counter is bumped. Account actions run in coroutines and
 * report through shared busy and message states, which the tvAccount helpers at the bottom write.
 */
package com.evnomex.client.feature.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.playback.MarkerSkipMode
import com.evnomex.client.core.playback.MusicQuality
import com.evnomex.client.core.playback.PlatformType
import com.evnomex.client.core.playback.SubtitleStyle
import com.evnomex.client.core.playback.TvAudioMode
import com.evnomex.client.core.playback.TvPcmChannels
import com.evnomex.client.core.playback.VideoAheadBuffer
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.launch

/**
 * Settings. HOME lists the other pages; Back on a page returns to HOME (Back on HOME is left to
 * the app shell). The first row of every page holds [contentFocus], and Left from the rows goes to
 * the sidebar.
 */
@Composable
internal fun TvSettingsScreen(
    graph: AppGraph,
    libraries: List<FederatedLibrary>,
    contentFocus: FocusRequester,
    sidebarFocus: FocusRequester,
    onContentFocus: () -> Unit,
) {
    // Page is plain remembered state, so the screen opens on HOME each time it enters composition.
    var page by remember { mutableStateOf(TvSettingsPage.HOME) }
    // Focus moves only after the user changed page, never when the screen first appears.
    var navigated by remember { mutableStateOf(false) }
    // Sets navigated before page, so the LaunchedEffect keyed on page already sees the flag when
    // it runs for the new page.
    val open = { next: TvSettingsPage ->
        navigated = true
        page = next
    }
    // Enabled only off HOME. On HOME this callback is skipped, and Back reaches handlers outside
    // this screen.
    BackHandler(enabled = page != TvSettingsPage.HOME) { open(TvSettingsPage.HOME) }
    // Runs once on first composition with HOME and navigated false, so nothing is focused then.
    // Each later page change runs it again.
    LaunchedEffect(page) {
        if (navigated) {
            // Waits one frame so that the new page's first row, which carries contentFocus, is
            // composed before focus is requested. runCatching absorbs the failure when no node
            // holds the requester, for example a library page with no libraries.
            withFrameNanos {}
            runCatching { contentFocus.requestFocus() }
        }
    }

    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 20.dp, end = 28.dp)) {
        Text(tvSettingsPageTitle(page), color = TvText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            if (page == TvSettingsPage.HOME) "이 기기에 저장되는 설정입니다." else "뒤로 버튼을 누르면 설정 목록으로 돌아갑니다.",
            color = TvMuted,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
        )
        when (page) {
            TvSettingsPage.HOME -> {
                // Every page except HOME, in enum declaration order; the first one gets
                // contentFocus.
                val pages = TvSettingsPage.entries.filter { it != TvSettingsPage.HOME }
                LazyColumn(
                    modifier = Modifier.width(520.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 28.dp),
                ) {
                    // Keyed by enum name, which is unique for each entry.
                    itemsIndexed(pages, key = { _, it -> it.name }) { index, entry ->
                        TvSettingsRow(
                            title = tvSettingsPageTitle(entry),
                            value = null,
                            modifier = tvSettingsFirstRow(index == 0, contentFocus, sidebarFocus),
                            onFocused = onContentFocus,
                        ) { open(entry) }
                    }
                }
            }
            TvSettingsPage.ACCOUNT -> TvAccountSettings(graph, contentFocus, sidebarFocus, onContentFocus)
            TvSettingsPage.LIBRARY -> TvLibrarySettings(graph, libraries, contentFocus, sidebarFocus, onContentFocus)
            TvSettingsPage.PLAYER -> {
                // Both remembers are dropped while another page is shown, so returning to PLAYER
                // reads the stores afresh.
                var revision by remember { mutableIntStateOf(0) }
                // The playback and platform stores have no flows, so a change bumps revision to
                // read them again.
                val settings = remember(revision) { tvPlayerSettings(graph) }
                // onChanged runs after a choice's apply, so the bumped revision reads back the
                // value that was just stored.
                TvChoiceSettingsPage(settings, contentFocus, sidebarFocus, onContentFocus) { revision++ }
            }
            TvSettingsPage.AUDIO -> {
                // policy is a collected flow, so a setter call recomposes this branch with new
                // current values. No onChanged work is needed, which is why the last lambda is
                // empty.
                val policy by graph.tvAudioPreferenceStore.policy.collectAsStateWithLifecycle()
                val store = graph.tvAudioPreferenceStore
                // Both settings write straight into the store through method references. PCM
                // channel labels come from each entry's title.
                val settings = listOf(
                    TvChoiceSetting("오디오 출력 방식", TvAudioMode.entries, policy.mode, ::tvAudioModeLabel, { it.name }, store::setMode),
                    TvChoiceSetting("PCM 채널", TvPcmChannels.entries, policy.pcmChannels, { it.title }, { it.name }, store::setPcmChannels),
                )
                TvChoiceSettingsPage(settings, contentFocus, sidebarFocus, onContentFocus) {}
            }
            TvSettingsPage.AUDIO_SYNC -> TvAudioSyncSettings(graph, contentFocus, sidebarFocus, onContentFocus)
            TvSettingsPage.SUBTITLE -> {
                // Refreshes the same way as AUDIO: each setter updates subtitleAppearance, which
                // rebuilds the settings.
                val appearance by graph.playbackPreferenceStore.subtitleAppearance.collectAsStateWithLifecycle()
                val prefs = graph.playbackPreferenceStore
                // Mapped over the SubtitleSettingChoice entries, so the rows follow that enum's
                // order and every entry needs a branch here.
                val settings = SubtitleSettingChoice.entries.map { choice ->
                    when (choice) {
                        SubtitleSettingChoice.STYLE -> TvChoiceSetting(
                            "자막 스타일", SubtitleStyle.entries, appearance.style,
                            { style ->
                                when (style) {
                                    SubtitleStyle.STANDARD -> "기본"
                                    SubtitleStyle.SHADOW -> "그림자"
                                    SubtitleStyle.BOXED -> "배경 상자"
                                }
                            },
                            { it.name }, prefs::setSubtitleStyle,
                        )
                        // The integer sizes act as their own keys. A stored size that is not in
                        // this list still shows as its label, for example 26 as 26sp.
                        SubtitleSettingChoice.SIZE -> TvChoiceSetting(
                            "글자 크기", listOf(14, 16, 18, 20, 22, 24, 28, 32, 36, 40, 48), appearance.textSizeSp,
                            { "${it}sp" }, { it }, prefs::setSubtitleTextSizeSp,
                        )
                        // The choices are the color ints of TV_SUBTITLE_COLORS. A stored color
                        // that is not in that list gets the custom label, while the list still
                        // offers only the fixed colors.
                        SubtitleSettingChoice.COLOR -> TvChoiceSetting(
                            "글자 색", TV_SUBTITLE_COLORS.map { it.first }, appearance.foregroundColor,
                            { color -> TV_SUBTITLE_COLORS.firstOrNull { it.first == color }?.second ?: "사용자 지정" },
                            { it }, prefs::setSubtitleForegroundColor,
                        )
                        // Only 400 and 700 get a named label. Any other weight, such as 600, shows
                        // as the bare number.
                        SubtitleSettingChoice.WEIGHT -> TvChoiceSetting(
                            "글자 굵기", listOf(300, 400, 500, 600, 700, 800, 900), appearance.fontWeight,
                            { weight ->
                                when (weight) {
                                    400 -> "보통 (400)"
                                    700 -> "굵게 (700)"
                                    else -> "$weight"
                                }
                            },
                            { it }, prefs::setSubtitleFontWeight,
                        )
                        // 0..100 step 10 gives eleven values: 0, 10, … 100.
                        SubtitleSettingChoice.BACKGROUND -> TvChoiceSetting(
                            "배경 투명도", (0..100 step 10).toList(), appearance.backgroundTransparency,
                            { "${it}%" }, { it }, prefs::setSubtitleBackgroundTransparency,
                        )
                        // Fourteen steps, 0 through 13. Step 0 gets the bottom label, and a step
                        // such as 3 gets the label built from 3.
                        SubtitleSettingChoice.POSITION -> TvChoiceSetting(
                            "세로 위치", (0..13).toList(), appearance.bottomPosition,
                            { if (it == 0) "맨 아래" else "아래에서 ${it}단계" }, { it }, prefs::setSubtitleBottomPosition,
                        )
                    }
                }
                TvChoiceSettingsPage(settings, contentFocus, sidebarFocus, onContentFocus) {}
            }
        }
    }
}

/**
 * Exhaustive when, so a new TvSettingsPage entry needs a title here before the code compiles.
 */
private fun tvSettingsPageTitle(page: TvSettingsPage): String = when (page) {
    TvSettingsPage.HOME -> "설정"
    TvSettingsPage.ACCOUNT -> "계정"
    TvSettingsPage.LIBRARY -> "라이브러리"
    TvSettingsPage.PLAYER -> "재생"
    TvSettingsPage.AUDIO -> "오디오 출력"
    TvSettingsPage.AUDIO_SYNC -> "오디오 싱크"
    TvSettingsPage.SUBTITLE -> "자막"
}

/**
 * Modes not named below fall back to their enum name.
 */
private fun tvAudioModeLabel(mode: TvAudioMode): String = when (mode) {
    TvAudioMode.AUTO -> "자동"
    TvAudioMode.CONVERT -> "PCM 변환"
    TvAudioMode.PASSTHROUGH -> "패스스루 (원본 비트스트림)"
    else -> mode.name
}

/**
 * Each pair is an ARGB color and its label. The hex literals exceed Int's range, so they are Long
 * literals, and toInt keeps their low 32 bits.
 */
private val TV_SUBTITLE_COLORS = listOf(
    0xFFFFFFFF.toInt() to "흰색",
    0xFFFFEB3B.toInt() to "노란색",
    0xFF80DEEA.toInt() to "하늘색",
    0xFFA5D6A7.toInt() to "연두색",
    0xFFBDBDBD.toInt() to "회색",
)

/**
 * Reads every value from the stores synchronously at call time. This is why the PLAYER page must
 * call it again, through revision, after a change.
 */
private fun tvPlayerSettings(graph: AppGraph): List<TvChoiceSetting<*>> {
    val prefs = graph.playbackPreferenceStore
    val platform = graph.platformTypeStore
    return PlayerSettingChoice.entries.map { choice ->
        when (choice) {
            // null in the item list stands for automatic detection. Its label names the detected
            // platform, its key is the fixed string AUTO, and choosing it calls setOverride with
            // null.
            PlayerSettingChoice.PLATFORM -> TvChoiceSetting(
                "플랫폼 유형", listOf<PlatformType?>(null) + PlatformType.entries, platform.override(),
                { it?.let(PlatformLabel()) ?: "자동 (${platformLabel(platform.detected())})" },
                { it?.name ?: "AUTO" }, platform::setOverride,
            )
            // Millisecond values, shown through StartupBufferLabel; the ints also serve as keys.
            PlayerSettingChoice.STARTUP -> TvChoiceSetting(
                "시작 버퍼", listOf(1_000, 1_500, 2_000, 2_500, 3_000, 4_000, 5_000), prefs.videoStartupBufferMs(),
                StartupBufferLabel(), { it }, prefs::setVideoStartupBufferMs,
            )
            // A null duration is labelled as the maximum. Otherwise the milliseconds are divided
            // by 1000 for the label, so 30000 shows as 30 with the seconds suffix.
            PlayerSettingChoice.AHEAD -> TvChoiceSetting(
                "미리 받기 버퍼", VideoAheadBuffer.entries, prefs.videoAheadBuffer(),
                { buffer -> buffer.durationMs?.let { "${it / 1000}초" } ?: "최대" }, { it.name }, prefs::setVideoAheadBuffer,
            )
            PlayerSettingChoice.MUSIC -> TvChoiceSetting(
                "음악 음질", MusicQuality.entries, prefs.musicQuality(), MusicQualityLabel(), { it.name }, prefs::setMusicQuality,
            )
            // The float values act as their own keys.
            PlayerSettingChoice.SPEED -> TvChoiceSetting(
                "기본 재생 속도", listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f), prefs.defaultPlaybackSpeed(),
                SpeedLabel(), { it }, prefs::setDefaultPlaybackSpeed,
            )
            // 0 is one of the offered countdowns; AutoplayLabel gives each value its text.
            PlayerSettingChoice.AUTOPLAY -> TvChoiceSetting(
                "다음 화 자동 재생", listOf(0, 5, 10, 15, 20, 30), prefs.autoplayCountdownSeconds(),
                AutoplayLabel(), { it }, prefs::setAutoplayCountdownSeconds,
            )
            // Both marker rows offer the MarkerSkipMode entries and differ only in their store
            // getter and setter.
            PlayerSettingChoice.INTRO -> TvChoiceSetting(
                "오프닝 구간", MarkerSkipMode.entries, prefs.introMode(), IntroMarkerLabel(), { it.name }, prefs::setIntroMode,
            )
            PlayerSettingChoice.CREDITS -> TvChoiceSetting(
                "엔딩 크레딧 구간", MarkerSkipMode.entries, prefs.creditsMode(), CreditsMarkerLabel(), { it.name }, prefs::setCreditsMode,
            )
            // Back and forward offer different sets: forward adds 60.
            PlayerSettingChoice.SEEK_BACK -> TvChoiceSetting(
                "뒤로 건너뛰기", listOf(5, 10, 15, 30), prefs.seekBackSeconds(), { "${it}초" }, { it }, prefs::setSeekBackSeconds,
            )
            PlayerSettingChoice.SEEK_FORWARD -> TvChoiceSetting(
                "앞으로 건너뛰기", listOf(5, 10, 15, 30, 60), prefs.seekForwardSeconds(), { "${it}초" }, { it }, prefs::setSeekForwardSeconds,
            )
        }
    }
}

/** One setting with a fixed list of values, shown as a row and, when opened, a choice list beside it. */
private class TvChoiceSetting<T>(
    val title: String,
    val items: List<T>,
    val current: T,
    val label: (T) -> String,
    val key: (T) -> Any,
    val apply: (T) -> Unit,
) {
    /**
     * Computed on each read from the fixed current value, so a row shows a new value only after a
     * new TvChoiceSetting is built.
     */
    val valueLabel: String get() = label(current)

    /**
     * Draws the values as a column. Choosing one calls apply first and onChosen second, so the
     * store already holds the new value when the page closes the list.
     */
    @Composable
    fun Choices(modifier: Modifier, onChosen: () -> Unit) {
        LazyColumn(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 28.dp),
        ) {
            // One TvPeekChoiceItem renders every slot by its index.
            val choice = TvPeekChoiceItem(items, current, { apply(it); onChosen() }, label)
            // key and contentType are lookups over the same items list, so their indexes line up
            // with choice(this, index).
            items(
                count = items.size,
                key = TvPeekChoiceKeyLookup(key, items),
                contentType = TvPeekChoiceTypeLookup(TvPeekChoiceNullContentType(), items),
                itemContent = { index -> choice(this, index) },
            )
        }
    }
}

/**
 * Two-pane page: a fixed-width list of setting rows and, while openIndex is set, the chosen
 * setting's choices to the right of it. Focus moves into the choice list after it opens and back
 * to the opening row after it closes. Each move waits one frame so the target is composed first.
 */
@Composable
private fun TvChoiceSettingsPage(
    settings: List<TvChoiceSetting<*>>,
    contentFocus: FocusRequester,
    sidebarFocus: FocusRequester,
    onContentFocus: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means no choice list is open; otherwise it is the index of the row whose list is shown.
    var openIndex by remember { mutableStateOf<Int?>(null) }
    // One requester per row, rebuilt only when the number of settings changes. close uses them to
    // put focus back on the row that was opened.
    val rowFocus = remember(settings.size) { List(settings.size) { FocusRequester() } }
    // Attached to whichever choice list is open, since only one exists at a time.
    val choiceFocus = remember { FocusRequester() }
    // Clears openIndex first so the choice list leaves composition, then focuses the row by index
    // after a frame. Without this, focus would be lost along with the removed list.
    val close = { index: Int ->
        openIndex = null
        scope.launch {
            withFrameNanos {}
            runCatching { rowFocus[index].requestFocus() }
        }
    }
    // Composed after the screen-level handler, so while a list is open Back closes it instead of
    // returning to HOME. When no list is open it is disabled and Back falls through.
    BackHandler(enabled = openIndex != null) { openIndex?.let { close(it) } }
    // Also runs again when a different row is opened while a list is shown, which moves focus into
    // the new list.
    LaunchedEffect(openIndex) {
        if (openIndex != null) {
            withFrameNanos {}
            runCatching { choiceFocus.requestFocus() }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        LazyColumn(
            modifier = Modifier.width(460.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 28.dp),
        ) {
            // Rows are keyed by title, so the titles on one page must be distinct. The first row
            // carries both its own requester and contentFocus.
            itemsIndexed(settings, key = { _, it -> it.title }) { index, setting ->
                TvSettingsRow(
                    title = setting.title,
                    value = setting.valueLabel,
                    modifier = Modifier.focusRequester(rowFocus[index])
                        .then(tvSettingsFirstRow(index == 0, contentFocus, sidebarFocus)),
                    onFocused = onContentFocus,
                ) { openIndex = index }
            }
        }
        // Choices for the open row. Picking a value runs onChanged and then close, so a PLAYER
        // revision bump happens before focus returns.
        openIndex?.let { index ->
            settings[index].Choices(Modifier.width(300.dp).focusRequester(choiceFocus)) {
                onChanged()
                close(index)
            }
        }
    }
}

/**
 * One row per loaded library showing its sidebar status, plus move and hide buttons. All edits go
 * to libraryPreferenceStore, whose flow recomposes the rows.
 */
@Composable
private fun TvLibrarySettings(
    graph: AppGraph,
    libraries: List<FederatedLibrary>,
    contentFocus: FocusRequester,
    sidebarFocus: FocusRequester,
    onContentFocus: () -> Unit,
) {
    val store = graph.libraryPreferenceStore
    val preferences by store.preferences.collectAsStateWithLifecycle()
    // Sidebar order: the visible pinned libraries sorted by sortOrder, as ids. For example, pinned
    // a with order 2 and b with order 1 give [b, a].
    val railOrder = preferences.filter { it.pinned && !it.hidden }.sortedBy { it.sortOrder }.map { it.federatedId }
    LazyColumn(
        modifier = Modifier.width(720.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 28.dp),
    ) {
        // Libraries, not preferences, drive the rows, so a library with no preference entry still
        // appears, counted as neither hidden nor pinned.
        itemsIndexed(libraries, key = { _, it -> it.federatedId }) { index, library ->
            val preference = preferences.firstOrNull { it.federatedId == library.federatedId }
            val hidden = preference?.hidden == true
            val pinned = preference?.pinned == true
            // -1 when the library is not on the sidebar. Otherwise it is the 0-based slot, shown
            // 1-based, so index 0 reads as the first position.
            val position = railOrder.indexOf(library.federatedId)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Confirm toggles whether the library is on the sidebar.
                TvSettingsRow(
                    title = library.name,
                    value = when {
                        // Hidden outranks the sidebar position, which outranks plain pinned.
                        hidden -> "숨김"
                        position >= 0 -> "사이드바 ${position + 1}번째"
                        pinned -> "사이드바에 표시"
                        else -> "사이드바에 없음"
                    },
                    modifier = Modifier.weight(1f).then(tvSettingsFirstRow(index == 0, contentFocus, sidebarFocus)),
                    onFocused = onContentFocus,
                ) { store.setPinned(library.federatedId, !pinned) }
                // The move and hide buttons carry no focus requester or Left rule; only the row at
                // the start of each line does.
                TvSettingsButton("위로", onContentFocus) { store.move(library.federatedId, up = true) }
                TvSettingsButton("아래로", onContentFocus) { store.move(library.federatedId, up = false) }
                // The button's text and action both follow the current hidden flag, toggling it.
                TvSettingsButton(if (hidden) "보이기" else "숨기기", onContentFocus) { store.setHidden(library.federatedId, !hidden) }
            }
        }
    }
}

/**
 * Shows the stored audio sync offset with buttons that step it by 10 or 50 ms either way, reset it
 * to 0 or play a test sound.
 */
@Composable
private fun TvAudioSyncSettings(
    graph: AppGraph,
    contentFocus: FocusRequester,
    sidebarFocus: FocusRequester,
    onContentFocus: () -> Unit,
) {
    val store = graph.tvAudioPreferenceStore
    val policy by store.policy.collectAsStateWithLifecycle()
    // One sound object for as long as this page is composed. The DisposableEffect releases it when
    // the page leaves composition.
    val sound = remember { AudioSyncCollisionSound() }
    DisposableEffect(sound) { onDispose { sound.release() } }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("현재 보정값: ${policy.syncOffsetMs}ms", color = TvText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("화면과 소리가 어긋날 때 -1000ms ~ 1000ms 범위에서 조절합니다.", color = TvMuted, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each step is computed from the offset collected at the last composition, so 20 with
            // -50 writes -30. This first button holds contentFocus and the Left rule.
            TvSettingsButton("-50ms", onContentFocus, tvSettingsFirstRow(true, contentFocus, sidebarFocus)) {
                store.setSyncOffsetMs(policy.syncOffsetMs - 50)
            }
            TvSettingsButton("-10ms", onContentFocus) { store.setSyncOffsetMs(policy.syncOffsetMs - 10) }
            TvSettingsButton("+10ms", onContentFocus) { store.setSyncOffsetMs(policy.syncOffsetMs + 10) }
            TvSettingsButton("+50ms", onContentFocus) { store.setSyncOffsetMs(policy.syncOffsetMs + 50) }
            TvSettingsButton("초기화", onContentFocus) { store.setSyncOffsetMs(0) }
            TvSettingsButton("테스트 소리", onContentFocus) { sound.playImpact() }
        }
    }
}

/**
 * Account page with three modes in one column: the new-PIN form, a PIN prompt for a pending
 * action, or the account list. Work runs in coroutines from scope. busy and message are
 * MutableState objects so the tvAccount helpers can write them directly.
 */
@Composable
private fun TvAccountSettings(
    graph: AppGraph,
    contentFocus: FocusRequester,
    sidebarFocus: FocusRequester,
    onContentFocus: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val session by graph.sessionManager.state.collectAsStateWithLifecycle()
    val servers by graph.savedServerStore.servers.collectAsStateWithLifecycle()
    // Held as MutableState rather than delegated, so the same objects can be passed to the helpers
    // that set them.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val showSetPin = remember { mutableStateOf(false) }
    val deletePin = remember { mutableStateOf<String?>(null) }
    // The action the PIN prompt is for; null shows no prompt.
    var pinAction by remember { mutableStateOf<TvPinAction?>(null) }
    // The auto-login flag has no flow; a toggle bumps this to read it again.
    var autoLoginRevision by remember { mutableIntStateOf(0) }
    // Null unless the session is authenticated.
    val sessionServer = (session as? SessionState.Authenticated)?.server
    // The saved copy carries the PIN flag that setPin/clearPin update.
    val current = servers.firstOrNull { it.id == sessionServer?.id } ?: sessionServer
    // False when no account is current.
    val pinEnabled = current?.pinEnabled == true

    // Sets busy, switches, then clears busy and either records the error text or clears the
    // message. Any result that is not Err is passed on as Ok(Unit), to fit tvAccountFinish's
    // Outcome<Unit>.
    val switchTo = { account: ServerConnection, pin: String? ->
        scope.launch {
            tvAccountSetBusy(busy, true)
            val result = graph.authRepository.switchAccount(account.id, pin)
            tvAccountFinish(message, busy, if (result is Outcome.Err) result else Outcome.Ok(Unit))
        }
    }

    Column(Modifier.width(620.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The order decides the mode: the new-PIN form wins over a pending PIN action, which wins
        // over the list.
        when {
            // Emits straight into this Column, so the form replaces the list while message stays
            // below it.
            showSetPin.value -> TvAccountPinForm(
                title = "새 PIN",
                withConfirmation = true,
                busy = busy.value,
                onCancel = { showSetPin.value = false },
            ) { pin, confirmation ->
                scope.launch {
                    // The form closes only if message is still null after tvAccountSetPin returns.
                    // Otherwise it stays open with the text shown below.
                    tvAccountSetPin(graph, pin, confirmation, busy, message)
                    if (message.value == null) showSetPin.value = false
                }
            }
            pinAction != null -> {
                // Local copy so the when below can smart-cast the delegated state.
                val action = pinAction
                TvAccountPinForm(
                    title = when (action) {
                        is TvPinAction.Switch -> "${action.account.username.ifBlank { action.account.name }} PIN"
                        TvPinAction.Change -> "현재 PIN"
                        TvPinAction.Clear -> "PIN을 해제하려면 현재 PIN을 입력하세요"
                        // Delete asks for a PIN only when the current account has one; pinRequired
                        // below uses the same rule.
                        TvPinAction.Delete -> if (pinEnabled) "계정을 삭제하려면 PIN을 입력하세요" else "계정을 삭제하시겠습니까?"
                        null -> ""
                    },
                    withConfirmation = false,
                    pinRequired = action != TvPinAction.Delete || pinEnabled,
                    busy = busy.value,
                    onCancel = { pinAction = null },
                ) { pin, _ ->
                    pinAction = null
                    // pinAction is cleared first, so the prompt closes before the work starts; the
                    // captured action still chooses the branch.
                    scope.launch {
                        when (action) {
                            is TvPinAction.Switch -> switchTo(action.account, pin)
                            // Change checks the current PIN first, and showSetPin is handed over
                            // along with busy and message.
                            TvPinAction.Change -> tvAccountVerifyPin(graph, pin, busy, showSetPin, message)
                            TvPinAction.Clear -> tvAccountClearPin(graph, pin, busy, message)
                            TvPinAction.Delete -> {
                                // With no PIN field shown the pin is empty, so deletePin becomes
                                // null. tvAccountDelete then reads the value from that state.
                                deletePin.setTvAccountDeletePin(pin.ifBlank { null })
                                tvAccountDelete(graph, busy, deletePin, message)
                            }
                            null -> Unit
                        }
                    }
                }
            }
            else -> {
                Text(
                    current?.let { "현재 계정: ${it.username.ifBlank { it.name }} · ${it.baseUrl}" } ?: "로그인된 계정이 없습니다.",
                    color = TvText,
                    fontSize = 14.sp,
                )
                // Read again only when the current account id or autoLoginRevision changes; null
                // when no account is current.
                val autoLogin = remember(current?.id, autoLoginRevision) { current?.let { graph.savedServerStore.isAutoLogin(it.id) } }
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 28.dp),
                ) {
                    // Always the first row, so it holds contentFocus.
                    item(key = "auto-login") {
                        TvSettingsRow(
                            title = "이 계정으로 자동 로그인",
                            value = if (autoLogin == true) "켜짐" else "꺼짐",
                            modifier = tvSettingsFirstRow(true, contentFocus, sidebarFocus),
                            onFocused = onContentFocus,
                        ) {
                            // Without a current account the click does nothing. Otherwise it
                            // stores the opposite of the shown value, counting null as off, and
                            // bumps the revision so the value is read again.
                            val account = current ?: return@TvSettingsRow
                            graph.savedServerStore.setAutoLogin(account.id, autoLogin != true)
                            autoLoginRevision++
                        }
                    }
                    // Only one PIN group is shown: change and clear when a PIN is set, and set
                    // otherwise.
                    if (pinEnabled) {
                        item(key = "pin-change") {
                            // false means not the first row, so only the Left-to-sidebar rule
                            // applies.
                            TvSettingsRow("PIN 변경", null, tvSettingsFirstRow(false, contentFocus, sidebarFocus), onContentFocus) {
                                pinAction = TvPinAction.Change
                            }
                        }
                        item(key = "pin-clear") {
                            TvSettingsRow("PIN 해제", null, tvSettingsFirstRow(false, contentFocus, sidebarFocus), onContentFocus) {
                                pinAction = TvPinAction.Clear
                            }
                        }
                    } else {
                        item(key = "pin-set") {
                            TvSettingsRow("PIN 설정", "꺼짐", tvSettingsFirstRow(false, contentFocus, sidebarFocus), onContentFocus) {
                                // Opens the new-PIN form, which takes over the column until it is
                                // cancelled or succeeds.
                                showSetPin.value = true
                            }
                        }
                    }
                    item(key = "accounts-title") {
                        Text("저장된 계정", color = TvMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    // Saved accounts come after the fixed string keys. TvAccountKeyAt reads each
                    // id, and TvAccountNullContentType is passed to TvAccountContentTypeAt as the
                    // content-type function.
                    items(
                        count = servers.size,
                        key = TvAccountKeyAt({ (it as ServerConnection).id }, servers),
                        contentType = TvAccountContentTypeAt(TvAccountNullContentType, servers),
                    ) { index ->
                        val account = servers[index]
                        val isCurrent = account.id == current?.id
                        TvSettingsRow(
                            title = account.username.ifBlank { account.name },
                            value = if (isCurrent) "사용 중" else account.name,
                            modifier = tvSettingsFirstRow(false, contentFocus, sidebarFocus),
                            onFocused = onContentFocus,
                        ) {
                            // Ignored for the current account and while another operation is busy.
                            // A PIN-protected account goes through the prompt, and any other
                            // account switches at once.
                            if (isCurrent || busy.value) return@TvSettingsRow
                            if (account.pinEnabled) pinAction = TvPinAction.Switch(account) else switchTo(account, null)
                        }
                    }
                    item(key = "logout") {
                        TvSettingsRow("로그아웃", null, tvSettingsFirstRow(false, contentFocus, sidebarFocus), onContentFocus) {
                            // Ignored while busy.
                            if (!busy.value) scope.launch { tvAccountLogout(graph, busy, message) }
                        }
                    }
                    item(key = "delete") {
                        TvSettingsRow("계정 삭제", null, tvSettingsFirstRow(false, contentFocus, sidebarFocus), onContentFocus) {
                            // Always opens the Delete prompt; whether it asks for a PIN depends on
                            // pinEnabled.
                            pinAction = TvPinAction.Delete
                        }
                    }
                }
            }
        }
        // Shown under every mode, so errors from the forms stay visible after the forms close.
        message.value?.let { Text(it, color = TvOrange, fontSize = 12.sp) }
    }
}

/** PIN entry (digits only, at most 8) with an optional confirmation field; Back cancels. */
@Composable
private fun TvAccountPinForm(
    title: String,
    withConfirmation: Boolean,
    busy: Boolean,
    onCancel: () -> Unit,
    pinRequired: Boolean = true,
    onSubmit: (String, String) -> Unit,
) {
    // The PIN text lives in this form's composition and is dropped when the form is removed, so
    // each opening starts empty.
    var pin by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    // Always enabled while the form is shown. It is composed after the page handlers, so Back
    // cancels the form first.
    BackHandler(onBack = onCancel)
    // After one frame, focus goes to fieldFocus, which sits on the PIN field or, when no PIN is
    // required, on the confirm button.
    LaunchedEffect(Unit) {
        withFrameNanos {}
        runCatching { fieldFocus.requestFocus() }
    }
    Text(title, color = TvText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    if (pinRequired) {
        // Input keeps only digits, and at most 8 of them; pasting 12a34567890 leaves 12345678.
        OutlinedTextField(
            pin,
            { pin = it.filter(Char::isDigit).take(8) },
            Modifier.fillMaxWidth().focusRequester(fieldFocus),
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // The confirmation is filtered the same way but not compared here; both strings go to
        // onSubmit.
        if (withConfirmation) {
            OutlinedTextField(
                confirmation,
                { confirmation = it.filter(Char::isDigit).take(8) },
                Modifier.fillMaxWidth(),
                label = { Text("PIN 확인") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Gives fieldFocus a target when the PIN field is absent.
        val confirmFocus = if (pinRequired) Modifier else Modifier.focusRequester(fieldFocus)
        // Submit is ignored while busy, or when a required PIN is blank.
        TvFocusableCard(
            onClick = { if (!busy && (!pinRequired || pin.isNotBlank())) onSubmit(pin, confirmation) },
            modifier = confirmFocus.width(120.dp).height(42.dp),
            focusColor = TvOrange,
        ) { _ -> Text(if (busy) "처리 중…" else "확인", color = TvText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        TvFocusableCard(onClick = onCancel, modifier = Modifier.width(120.dp).height(42.dp)) { _ ->
            Text("취소", color = TvText, fontSize = 13.sp)
        }
    }
}

/**
 * A full-width 46dp card with a title and an optional value at the right. onFocused runs only when
 * the row gains focus, not when it loses it.
 */
@Composable
private fun TvSettingsRow(
    title: String,
    value: String?,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
) {
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(46.dp),
        onFocused = { if (it) onFocused() },
    ) { focused ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the remaining width and end in an ellipsis, which
            // leaves the value its natural width.
            Text(
                title,
                color = TvText,
                fontSize = 14.sp,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (value != null) {
                // The value turns orange while the row is focused.
                Text(value, color = if (focused) TvOrange else TvMuted, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

/**
 * A fixed 96dp by 46dp card with a one-line label. The caller's modifier comes first, so focus
 * requesters on it apply to this card.
 */
@Composable
private fun TvSettingsButton(
    label: String,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier.width(96.dp).height(46.dp),
        onFocused = { if (it) onFocused() },
    ) { _ ->
        Text(label, color = TvText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Left always goes to the sidebar; the first row of a page also holds the content focus. */
private fun tvSettingsFirstRow(first: Boolean, contentFocus: FocusRequester, sidebarFocus: FocusRequester): Modifier =
    Modifier
        .thenIf(first) { Modifier.focusRequester(contentFocus) }
        .focusProperties { left = sidebarFocus }

/**
 * Plain setter for the shared busy state.
 */
internal fun tvAccountSetBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** Clears busy; an error goes to message, success clears it and runs onSuccess. */
internal fun tvAccountFinish(
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    outcome: Outcome<Unit>,
    onSuccess: () -> Unit = {},
) {
    // busy is cleared first on every path. On success, message is cleared before onSuccess runs;
    // on failure, it holds errorText of the error.
    busy.value = false
    when (outcome) {
        is Outcome.Ok -> {
            message.value = null
            onSuccess()
        }
        is Outcome.Err -> message.value = errorText(outcome.error)
    }
}

/**
 * Reads the pending delete PIN; null means none was entered.
 */
internal fun MutableState<String?>.tvAccountDeletePin(): String? = value

internal fun MutableState<String?>.setTvAccountDeletePin(pin: String?) {
    value = pin
}

internal fun setTvAccountShowSetPin(showSetPin: MutableState<Boolean>, value: Boolean) {
    showSetPin.value = value
}
