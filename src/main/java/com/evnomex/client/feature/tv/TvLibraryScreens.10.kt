package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.model.FilterFieldValues

/**
 * Dialog body with the filter fields on the left and the active field's values on the right.
 * Toggling only edits the draft; nothing reaches onApply until one of the bottom buttons is
 * pressed.
 */
@Composable
fun tvLibraryFilterDialogContent(
    visibleFields: List<FilterFieldValues>,
    draft: MutableState<LibraryBrowseFilter>,
    onLoadField: (FilterFieldValues) -> Unit,
    activeKey: MutableState<String?>,
    active: FilterFieldValues?,
    options: List<Pair<String, String>>,
    onApply: (LibraryBrowseFilter) -> Unit
) {
    Column(
        modifier = Modifier
            .width(690.dp)
            .height(430.dp)
            .background(Color(0xFF0D1620), RoundedCornerShape(14.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("필터", color = tvText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("카테고리를 고른 뒤 원하는 값을 여러 개 선택하세요.", color = tvMuted, fontSize = 12.sp)
        // weight(1f) gives this row only the height left after the header and button row, so the
        // buttons stay inside the fixed 430dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 14.dp),
            verticalAlignment = Alignment.Top
        ) {
            LazyColumn(
                modifier = Modifier
                    .width(205.dp)
                    .fillMaxHeight()
                    .padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Field keys must be unique, since LazyColumn throws on duplicate item keys.
                items(visibleFields, key = { it.key }) { field ->
                    TvLibraryFilterField(
                        field = field,
                        isActive = activeKey.value == field.key,
                        hasSelection = field.selectedCount(draft.value) > 0,
                        onClick = { onLoadField(field) }
                    )
                }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.24f), RoundedCornerShape(10.dp))
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Order matters: the null check lets later branches use active directly, and the
                // loading check comes before the empty check so an unloaded field never shows the
                // "no values" message.
                when {
                    active == null -> TvMessage("왼쪽 분류에서 확인을 누르면 항목을 불러옵니다.")
                    !active.valuesLoaded -> TvLoading("필터 값 불러오는 중…")
                    options.isEmpty() -> TvMessage("선택할 수 있는 값이 없습니다.")
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keyed by option value, so values must be unique within a field.
                        items(options, key = { it.first }) { (value, label) ->
                            TvLibraryFilterOption(
                                value = value,
                                label = label,
                                selected = active.selection(draft.value).contains(value),
                                onClick = { draft.value = active.toggle(draft.value, value) }
                            )
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            // Clear applies EMPTY at once rather than resetting the draft.
            TvFocusableCard(
                onClick = { onApply(LibraryBrowseFilter.EMPTY) },
                modifier = Modifier.width(92.dp).height(36.dp)
            ) { clearFilterLabel() }
            TvFocusableCard(
                onClick = { applyFilterDraft(onApply, draft) },
                modifier = Modifier.width(92.dp).height(36.dp),
                containerColor = tvOrange
            ) { applyFilterLabel() }
        }
    }
}
