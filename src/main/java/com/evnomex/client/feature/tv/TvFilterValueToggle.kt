/*
 * Builds a click handler that toggles one value in a field of the draft filter, removing it when
 * picked and adding it otherwise, then stores the result. The picked flag is captured when the
 * handler is built.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.MutableState

import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.model.FilterFieldValues

internal fun TvFilterValueToggle(
    active: FilterFieldValues,
    picked: Boolean,
    value: String,
    draft: MutableState<LibraryBrowseFilter>,
): () -> Unit = {
    val next = draft.value.selected(active.key).toMutableList()
    if (picked) next.remove(value) else next.add(value)
    draft.value = draft.value.with(active.key, next)
}
