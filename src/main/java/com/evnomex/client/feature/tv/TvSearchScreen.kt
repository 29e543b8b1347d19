/*
 * Shows a TV search screen that turns typed or spoken text into a merged list of movie and TV
 * hits. Query edits restart a debounced effect that searches the local repository and then each
 * distinct remote library in turn. The effect fills shared query, results, loading and error
 * state, and that state picks what the screen renders. Clicking a card finds the hit's library
 * with findSearchLibrary and turns the hit into a Movie or ShowSummary for the navigation
 * callbacks. Focus starts in the text field, and D-pad left sends it to the sidebar.
 */
package com.evnomex.client.feature.tv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.SearchHit
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.delay

@Composable
fun TvSearchScreen(
    graph: AppGraph,
    libraries: List<FederatedLibrary>,
    initialFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    onContentFocused: () -> Unit,
    onOpenMovie: (FederatedLibrary, Movie) -> Unit,
    onOpenShow: (FederatedLibrary, ShowSummary) -> Unit,
) {
    // Screen state survives recomposition only through remember, so leaving and re-entering the
    // screen starts again from an empty query.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<SearchHit>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only a RESULT_OK reply with a non-blank first recognition replaces the query, and replacing
    // it restarts the search effect below just as typing does.
    val voiceLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
    ) { activityResult ->
        if (activityResult.resultCode == android.app.Activity.RESULT_OK) {
            val spoken = activityResult.data
                ?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            if (!spoken.isNullOrBlank()) {
                query = spoken
            }
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition: after 120 ms it focuses
    // the search field and then notifies the caller.
    LaunchedEffect(Unit) {
        delay(120)
        initialFocusRequester.requestFocus()
        onContentFocused()
    }

    // A change to query or libraries cancels the running coroutine and starts a new one, even
    // during the delay or a repository call. For example, typing "ab" and then "abc" within 300 ms
    // means only "abc" is searched.
    LaunchedEffect(query, libraries) {
        val needle = query.trim()
        // A blank or whitespace-only query clears everything at once, with no debounce.
        if (needle.isBlank()) {
            results = emptyList()
            loading = false
            error = null
            return@LaunchedEffect
        }
        // Debounce typing before searching.
        delay(300)
        // Until this point the previous results stay visible, because nothing is cleared during
        // the debounce.
        loading = true
        error = null
        val aggregate = mutableListOf<SearchHit>()
        // The local search passes no libraryViewId or federatedId, and a failure here adds nothing
        // to the results.
        val localResult = graph.searchRepository.search(
            query = needle,
            limit = 80,
            types = "movie,tv",
        )
        if (localResult is Outcome.Ok) {
            aggregate += localResult.value
        }
        // Remote libraries that share the same federatedId and libraryViewId are searched only
        // once. The calls run one after another, and each remote hit is stamped with its library's
        // federatedId.
        libraries
            .asSequence()
            .filter { it.remote }
            .distinctBy { it.federatedId to it.libraryViewId }
            .forEach { library ->
                val remoteResult = graph.searchRepository.search(
                    query = needle,
                    limit = 80,
                    libraryViewId = library.libraryViewId,
                    types = "movie,tv",
                    federatedId = library.federatedId,
                )
                if (remoteResult is Outcome.Ok) {
                    aggregate += remoteResult.value.map { it.copy(federatedId = library.federatedId) }
                }
            }
        // HashSet.add returns false for a key it has already seen, so the first occurrence wins
        // and local hits take priority over remote ones. A null federatedId becomes "" in the key.
        // After de-duplication the list is capped, for example 80 local plus 80 remote hits leave
        // at most 120.
        val seen = HashSet<String>()
        results = aggregate
            .filter { hit ->
                val key = listOf(hit.federatedId.orEmpty(), hit.routingLibraryViewId.toString(), hit.metadataType.toString(), hit.id.toString())
                    .joinToString(":")
                seen.add(key)
            }
            .take(120)
        // The error text appears only when the merged list is empty and the local search failed.
        // Remote failures alone end in the "no results" message instead.
        if (results.isEmpty() && localResult is Outcome.Err) {
            error = "검색 결과를 불러오지 못했습니다."
        }
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().padding(start = 28.dp, top = 20.dp, end = 28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("검색", color = tvText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("영화와 TV 쇼만 검색합니다.", color = tvMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                readOnly = false,
                placeholder = { Text("제목, 배우, 장르 검색") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.width(560.dp).height(58.dp).focusRequester(initialFocusRequester).focusProperties {
                    // Left navigation is routed to the sidebar in two ways. The first is a
                    // focus-properties target.
                    left = sidebarFocusRequester
                }.onPreviewKeyEvent { keyEvent: KeyEvent ->
                    val native = keyEvent.nativeKeyEvent
                    // The second is the preview handler, which runs before the text field sees the
                    // key. It consumes only the key-down of D-pad left, so the cursor does not
                    // move, and every other key passes through.
                    if (native.action == NativeKeyEvent.ACTION_DOWN && native.keyCode == NativeKeyEvent.KEYCODE_DPAD_LEFT) {
                        sidebarFocusRequester.requestFocus()
                        true
                    } else {
                        false
                    }
                },
            )
            Spacer(Modifier.width(12.dp))
            // The voice button asks for free-form recognition in the device's default locale.
            // runCatching swallows any exception thrown by launch, so the click then does nothing.
            TvFocusableCard(
                onClick = {
                    val intent = android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault().toLanguageTag())
                        .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "검색어를 말씀하세요")
                    runCatching { voiceLauncher.launch(intent) }
                },
                modifier = Modifier.width(150.dp).height(50.dp),
                focusColor = tvOrange,
                onFocused = { focused -> if (focused) onContentFocused() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Mic, contentDescription = null, tint = tvOrange, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("음성 검색", color = tvText, fontSize = 11.sp) }
            }
        }

        when {
            // Branch order matters: loading hides an error, and an error hides both the
            // empty-query and no-results messages.
            loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { TvLoading("검색 중…") }
            error != null -> TvMessage(error!!)
            query.isBlank() -> TvMessage("검색어를 입력하거나 음성 검색을 사용하세요.")
            results.isEmpty() -> TvMessage("검색 결과가 없습니다.")
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(6),
                    contentPadding = PaddingValues(bottom = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Grid keys use the same fields as the de-duplication key, so results passed
                    // to the grid are already unique on them.
                    items(results, key = { "${it.federatedId}:${it.routingLibraryViewId}:${it.metadataType}:${it.id}" }) { hit ->
                        val library = findSearchLibrary(libraries, hit)
                        // A hit counts as TV when its metadataType is 2 or its libraryType is
                        // "tv". The same test picks the badge, the click route and
                        // findSearchLibrary's last fallback.
                        TvMediaCard(
                            title = hit.title.ifBlank { if (hit.metadataType == 2) "제목 없는 시리즈" else "제목 없는 항목" },
                            subtitle = listOfNotNull(hit.year).joinToString(" · "),
                            badge = if (hit.metadataType == 2 || hit.libraryType == "tv") "TV" else "영화",
                            thumbUrl = hit.thumbUrl,
                            graph = graph,
                            federatedId = hit.federatedId,
                            onFocusGained = onContentFocused,
                            onClick = {
                                if (library == null) {
                                    // If no library can be resolved for the hit, the click is
                                    // ignored.
                                    return@TvMediaCard
                                }
                                if (hit.metadataType == 2 || hit.libraryType == "tv") {
                                    onOpenShow(library, hit.asShow())
                                } else {
                                    onOpenMovie(library, hit.asMovie())
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Matching goes from most to least exact. First it looks for the same federatedId and routing
 * view. Next it tries a local library with that view id. Last it takes the first library whose
 * type matches the hit's kind. For example, a hit from an unknown view with metadataType 2 opens
 * in the first "tv" library. The result is null only if all three steps fail.
 */
private fun findSearchLibrary(libraries: List<FederatedLibrary>, hit: SearchHit): FederatedLibrary? =
    libraries.firstOrNull { it.federatedId == hit.federatedId && it.libraryViewId == hit.routingLibraryViewId }
        ?: libraries.firstOrNull { !it.remote && it.libraryViewId == hit.routingLibraryViewId }
        ?: libraries.firstOrNull { it.type == if (hit.metadataType == 2 || hit.libraryType == "tv") "tv" else "movie" }

/**
 * Arguments are positional in Movie's constructor order. The three nulls and the empty list stay
 * unset, and the ids come from libraryViewId and viewItemId, not from routingLibraryViewId.
 */
private fun SearchHit.asMovie() = Movie(
    id,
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
 * Unlike asMovie, this uses named arguments and also carries metadataCode.
 */
private fun SearchHit.asShow() = ShowSummary(
    id = id,
    title = title,
    year = year,
    thumbUrl = thumbUrl,
    libraryViewId = libraryViewId,
    viewItemId = viewItemId,
    metadataCode = metadataCode,
)
