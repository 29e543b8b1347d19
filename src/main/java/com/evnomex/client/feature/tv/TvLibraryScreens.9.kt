package com.evnomex.client.feature.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.model.FilterFieldValues

@Composable
private fun TvLibraryFilterDialog(
    fields: List<FilterFieldValues>,
    current: LibraryBrowseFilter,
    onLoadField: (String) -> Unit,
    onApply: (LibraryBrowseFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    val visibleFields = remember(fields) { fields.filterNot { it.key in hiddenTvFilterFields } }
    // Keyed on current, so a newly applied filter discards any unapplied edits in the draft.
    val draft = remember(current) { mutableStateOf(current) }
    val activeKey = remember { mutableStateOf<String?>(null) }
    // The field whose values are currently being picked, if any.
    val active = visibleFields.firstOrNull { it.key == activeKey.value }
    // Recomputed only when the active field changes; with no active field the list is empty.
    val options = remember(active) { active?.let(::tvFilterOptions).orEmpty() }
    Dialog(onDismissRequest = onDismiss) {
        TvLibraryFilterDialogContent(visibleFields, draft, onLoadField, activeKey, active, options, onApply)
    }
}

/**
 * Filter keys never offered on TV; they also can never become active.
 */
private val hiddenTvFilterFields = setOf("metadata_prefix", "split_paths")
