package tv.own.owntv.features.live

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.ui.components.trapVerticalFocusExit
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.mpx

// =============================================================================
//   C A T E G O R I E S   C O L U M N
// =============================================================================
//
//  A lazy list of category rows whose first entry is the search slot at scroll
//  position zero. The list traps vertical focus exit so D-pad can never drift
//  out of the column, and entering the list lands on the selected row.
// =============================================================================
@Composable
private fun LiveCategories(
    entries: List<LiveCategoryEntry>,
    selectedIndex: Int,
    firstGroup: Int,
    groupsHeading: String,
    accent: StageAccent,
    sheet: Boolean,
    roundRobin: Boolean,
    rightKey: Modifier,
    focusRequester: FocusRequester?,
    onRowFocus: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    onLongSelect: (Int) -> Unit,
    onSearchEditingChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope       = rememberCoroutineScope()
    val listState   = rememberLazyListState()
    val searchFocus = remember { FocusRequester() }
    var localQuery by remember { mutableStateOf("") }
    var categorySearchEditing by remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }

    val query = localQuery
    val setQuery: (String) -> Unit = { localQuery = it }

    // Indices into `entries` that match the current query.
    val visible = remember(entries, query) {
        if (query.isEmpty()) {
            entries.indices.toList()
        } else {
            entries.indices.filter { entries[it].item.key.toString().contains(query, ignoreCase = true) }
        }
    }
    // One requester per visible row, indexed by position in `visible`.
    val rowFocusers = remember(visible.size) { List(visible.size) { FocusRequester() } }

    Column(
        modifier = modifier,
    ) {
        //  Scrolling viewport — both the search slot AND the groups list
        //  sit INSIDE the same LazyColumn so the field scrolls out of view
        //  as soon as D-pad moves below it.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { hasFocus = it.hasFocus }
                .focusProperties { onEnter = {
                    val pos = visible.indexOf(selectedIndex)
                    val target = if (pos >= 0 && pos < rowFocusers.size) rowFocusers[pos] else searchFocus
                    val landed = runCatching { target.requestFocus() }.getOrDefault(false)
                    // The row may not be composed yet: bring it into view, then retry.
                    if (!landed) scope.launch {
                        listState.scrollToItem(pos + 1)
                        target.requestFocus()
                    }
                } }
                .trapVerticalFocusExit()
                .focusGroup(),
            state          = listState,
            contentPadding = PaddingValues(start = 4.mpx, top = 4.mpx, end = 4.mpx, bottom = 8.mpx),
        ) {
            // ---- SEARCH SLOT ----
            item(key = "__search__") {
                StageSearchField(
                    value         = query,
                    onValueChange = setQuery,
                    placeholder   = stringResource(R.string.content_search_categories).trimEnd(),
                    modifier      = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = (if (sheet) 8 else 0).mpx,
                            end = (if (sheet) 8 else 0).mpx,
                            bottom = (if (sheet) 14 else 16).mpx,
                        )
                        .focusRequester(searchFocus)
                        .onPreviewKeyEvent { ev ->
                            // While typing, the arrows belong to the text field.
                            if (ev.type != KeyEventType.KeyDown || categorySearchEditing) {
                                return@onPreviewKeyEvent false
                            }
                            when (ev.key) {
                                Key.DirectionDown -> {
                                    if (visible.isNotEmpty()) {
                                        scope.launch {
                                            listState.scrollToItem(1)
                                            rowFocusers.firstOrNull()?.requestFocus()
                                        }
                                    }
                                    true
                                }
                                Key.DirectionUp -> {
                                    // Round-robin wraps from the search slot to the last row.
                                    if (roundRobin && visible.isNotEmpty()) {
                                        scope.launch {
                                            listState.scrollToItem(visible.size)
                                            rowFocusers.lastOrNull()?.requestFocus()
                                        }
                                        true
                                    } else false
                                }
                                else -> false
                            }
                        }
                        .then(if (query.isEmpty()) rightKey else Modifier),
                    height            = (if (sheet) 54 else 48).mpx,
                    horizontalPadding = (if (sheet) 16 else 15).mpx,
                    cornerRadius      = if (sheet) 16.mpx else 18.mpx,
                    onEditingChanged  = { active ->
                        categorySearchEditing = active
                        onSearchEditingChange(active)
                    },
                )
            }

            // ---- GROUP ROWS ----
            items(
                count = visible.size,
                key   = { pos -> entries[visible[pos]].item.key.toString() },
            ) { pos ->
                val index = visible[pos]
                CategoryRow(
                    entry     = entries[index],
                    // The groups heading sits above the first real group while nothing is filtered.
                    heading   = if (index == firstGroup && query.isEmpty()) groupsHeading else null,
                    isCurrent = index == selectedIndex,
                    accent    = accent,
                    sheet     = sheet,
                    modifier  = Modifier
                        .focusRequester(rowFocusers[pos])
                        .onFocusChanged { if (it.isFocused) onRowFocus(index) }
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            when {
                                ev.key == Key.DirectionUp && pos == 0 -> {
                                    searchFocus.requestFocus()
                                    true
                                }
                                ev.key == Key.DirectionDown && pos == visible.lastIndex && roundRobin -> {
                                    scope.launch {
                                        listState.scrollToItem(0)
                                        searchFocus.requestFocus()
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                        .then(rightKey),
                    onSelect     = { onSelect(index) },
                    onLongSelect = { onLongSelect(index) },
                )
            }
        }

        // A search that matches nothing offers a way back to the full list.
        if (visible.isEmpty() && query.isNotEmpty()) {
            StageButton(
                text     = stringResource(R.string.common_clear_search),
                onClick  = {
                    setQuery("")
                    scope.launch {
                        listState.scrollToItem(0)
                        searchFocus.requestFocus()
                    }
                },
                primary  = false,
                height   = 34.mpx,
            )
        }
    }
}
