/*
 * Draws one row of the live category list inside a lazy list and wires its focus and key handling.
 * The row turns its visible position into an entry index, may draw the groups heading, and then
 * builds a single modifier for focus, keys and focus reporting. That modifier goes to either the
 * sheet item or the column item. Position drives focus and up/down navigation, while the entry
 * index drives selection, callbacks and content.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.stage.StageGroupLabel
import tv.own.owntv.ui.stage.StagePlaylistMark
import tv.own.owntv.ui.stage.StageSheetItem
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * One row of the live category list: the groups heading in front of the first
 * group (only while no query is typed), then the entry itself, drawn as a sheet
 * item or as a column item.
 */
@Composable
private fun LazyItemScope.LiveCategoryRow(
    pos: Int,
    visible: List<Int>,
    entries: List<LiveCategoryEntry>,
    firstGroup: Int,
    query: String,
    sheet: Boolean,
    groupsHeading: String,
    rowFocusers: List<FocusRequester>,
    rightKey: Modifier,
    roundRobin: Boolean,
    scope: CoroutineScope,
    listState: LazyListState,
    onRowFocus: (Int) -> Unit,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onLongSelect: (Int) -> Unit,
    searchFocus: FocusRequester,
    a: StageAccent,
) {
    // Position and index differ once the list is filtered, e.g. pos 0 with visible [3, 5] reads
    // entries[3].
    val index = visible[pos]
    val entry = entries[index]
    Column {
        // A nonblank query hides the heading even when the firstGroup entry is still visible.
        if (index == firstGroup && query.isBlank()) {
            if (sheet) {
                StageGroupLabel(groupsHeading, true)
            } else {
                Text(
                    groupsHeading,
                    style = stageText(12.5f, 800, 0.13.em), color = StageColors.dim,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 14.mpx, top = 8.mpx, bottom = 8.mpx),
                )
            }
        }

        // rowFocusers is indexed by position, so it must hold at least visible.size requesters;
        // onFocusChanged reports the entry index, not the position.
        val rowModifier = Modifier
            .focusRequester(rowFocusers[pos])
            .then(rightKey)
            .onPreviewKeyEvent(
                remember(roundRobin, pos, visible, scope, listState) {
                    { event: KeyEvent ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Only KeyDown is handled, so key-up events pass through untouched.
                            false
                        } else if (event.key == Key.DirectionUp && pos == 0) {
                            // Above the first row: wrap to the end, or hand focus back to the search field.
                            if (roundRobin) {
                                // Round-robin Up on the first row scrolls to the last visible
                                // position, e.g. lastIndex 4 for five rows; it only scrolls and
                                // does not request focus.
                                scope.launch { listState.scrollToItem(visible.lastIndex) }
                            } else {
                                // Without round-robin, Up from the top row moves focus to the
                                // search field.
                                searchFocus.requestFocus()
                            }
                            // Consuming the key keeps default focus search from also acting on it.
                            true
                        } else if (event.key == Key.DirectionDown && pos == visible.lastIndex && roundRobin) {
                            // Down wraps to position 0 only on the last row and only in
                            // round-robin mode; otherwise it falls through to the default
                            // handling.
                            scope.launch { listState.scrollToItem(0) }
                            true
                        } else {
                            // Other keys and directions are not consumed.
                            false
                        }
                    }
                },
            )
            .onFocusChanged(
                remember(onRowFocus, index) {
                    { state: FocusState ->
                        if (state.hasFocus) onRowFocus(index)
                    }
                },
            )
        // Selection compares entry indices, so it stays with the same entry whatever its position
        // after filtering.
        val selected = index == selectedIndex

        // Both branches receive the same rowModifier, so focus and key behaviour match in either
        // layout.
        if (sheet) {
            // The count text appears only when entry.count is non-null, and the mark slot only
            // when entry.mark is set.
            StageSheetItem(
                entry.label,
                remember(onSelect, index) { { onSelect(index) } },
                rowModifier,
                entry.icon,
                entry.count?.let { formatCount(it) },
                selected,
                remember(onLongSelect, index) { { onLongSelect(index) } },
                2,
                if (entry.name?.tags.isNullOrEmpty()) {
                    // A null slot means no tags; the !! below relies on this check, and focused
                    // tags use the accent's onAccent colour.
                    null
                } else {
                    { focused ->
                        entry.name!!.tags.forEach { tag ->
                            StageTag(tag, if (focused) a.onAccent else null)
                        }
                    }
                },
                entry.mark?.let { mark -> { _ -> StagePlaylistMark(mark) } },
            )
        } else {
            // Click and long-click pass the entry index, exactly as the sheet branch does.
            LiveColumnItem(
                entry,
                selected,
                remember(onSelect, index) { { onSelect(index) } },
                remember(onLongSelect, index) { { onLongSelect(index) } },
                rowModifier,
            )
        }
    }
}
