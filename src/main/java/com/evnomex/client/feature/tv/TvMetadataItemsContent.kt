/*
 * Renders one card of a TV metadata row inside a lazy list. An instance holds the row's items, its
 * section and its callbacks, and the list invokes it once per index. Each card's click calls
 * openTvMetadataItem with the shared person-loading, person-detail and preview states. The first
 * card of the first section can also take the initial focus.
 */
package com.evnomex.client.feature.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.evnomex.client.core.model.MetadataItem
import com.evnomex.client.core.model.MetadataSection
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.di.AppGraph

import kotlinx.coroutines.CoroutineScope

/**
 * The three MutableState fields go unchanged to openTvMetadataItem on every click, so all cards
 * built from one instance share the same state objects.
 */
internal class TvMetadataItemsContent(
    val items: List<MetadataItem>,
    val graph: AppGraph,
    val federatedId: String,
    val section: MetadataSection,
    val onFilter: (String, String) -> Unit,
    val onActorPpkey: (String, String) -> Unit,
    val scope: CoroutineScope,
    val onOpenMedia: (String, Long, Long, String) -> Unit,
    val sectionIndex: Int,
    val firstItemFocusRequester: FocusRequester?,
    val personLoading: MutableState<Boolean>,
    val personDetail: MutableState<PersonDetailResponse?>,
    val previewUrl: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be in 0 until items.size, or this lookup throws.
        val item = items[index]
        // A section with no presentation value passes an empty string to the card.
        val presentation = section.presentation ?: ""
        // The lambda is rebuilt only when one of these keys changes, so the same click action
        // survives recomposition while the item and callbacks stay the same.
        val onClick =
            remember(onFilter, onActorPpkey, scope, graph, federatedId, onOpenMedia, item) {
                {
                    openTvMetadataItem(
                        item,
                        scope,
                        graph,
                        federatedId,
                        onFilter,
                        onOpenMedia,
                        onActorPpkey,
                        personLoading,
                        personDetail,
                        previewUrl,
                    )
                }
            }
        // Only the first card of the first section receives the initial focus.
        val cardModifier =
            if (sectionIndex == 0 && index == 0 && firstItemFocusRequester != null) {
                Modifier.focusRequester(firstItemFocusRequester)
            } else {
                Modifier
            }
        // The card gets the modifier chosen above, so initial focus works only through the
        // caller's FocusRequester.
        TvMetadataCard(
            graph = graph,
            federatedId = federatedId,
            presentation = presentation,
            item = item,
            onClick = onClick,
            modifier = cardModifier,
        )
    }
}
