package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortOrder
import com.evnomex.client.core.library.LibrarySortSelection
import com.evnomex.client.core.library.SortDirection

/**
 * Holds no state of its own; the highlight always follows current, so the caller must update it
 * after onSelect.
 */
@Composable
private fun TvLibrarySortDialog(
    isShow: Boolean,
    current: LibrarySortSelection,
    onSelect: (LibrarySortOrder) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier =
                Modifier
                    .width(390.dp)
                    .background(Color(0xFF0D1620), RoundedCornerShape(14.dp))
                    .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "정렬",
                color = TvText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // The option list depends on isShow, so if current.order is not among these options,
            // no row is highlighted.
            LibrarySortOrder.options(isShow).forEach { order ->
                val selected = order == current.order
                // Only the order is reported back; choosing a direction is up to the caller, and
                // this row never closes the dialog itself.
                TvFocusableCard(
                    onClick = { onSelect(order) },
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                    accent = if (selected) TvOrange else TvBlue,
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1f lets the label take the free width, which pushes the direction
                        // text to the right edge.
                        Text(order.label, color = TvText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        if (selected) {
                            // Any direction other than ASC is shown as descending, and the label
                            // appears only on the selected row.
                            Text(
                                if (current.direction == SortDirection.ASC) "오름차순 ↑" else "내림차순 ↓",
                                color = TvOrange,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Passes the filter currently being edited to the apply callback.
private fun tvLibraryFilterApply(onApply: (LibraryBrowseFilter) -> Unit, draft: MutableState<LibraryBrowseFilter>) =
    onApply(draft.value)
