/*
 * STAND-IN until the Live branch lands: the Live helper writes EdgeScrollSpec and LiveCategories
 * (LiveStage.6.kt) in features.live. Series calls both; this plain equivalent, with the same
 * names and parameters, only lets this branch compile and run. Delete this file (and its line in
 * app/pom.xml) when merging the Live branch.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageGroupLabel
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Scrolls a focused item only as far as needed to bring it inside the viewport. */
@OptIn(ExperimentalFoundationApi::class)
val EdgeScrollSpec: BringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val trailing = offset + size
        return when {
            offset < 0f -> offset
            trailing > containerSize -> trailing - containerSize
            else -> 0f
        }
    }
}

@Composable
internal fun LiveCategories(
    entries: List<LiveCategoryEntry>,
    selectedIndex: Int,
    roundRobin: Boolean = false,
    groupsHeading: String,
    sheet: Boolean,
    listState: LazyListState,
    onSelect: (Int) -> Unit,
    onLongSelect: (Int) -> Unit,
    onNavigateRight: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    focusRowIndex: Int? = null,
    onRowFocused: () -> Unit = {},
    onRowFocus: (Int) -> Unit = {},
    sheetTitle: String = stringResource(R.string.content_category_browser_title),
    sheetHint: String = stringResource(R.string.common_nav_live_tv),
    searchQuery: String? = null,
    onSearchQueryChange: ((String) -> Unit)? = null,
    onSearchEditingChange: (Boolean) -> Unit = {},
) {
    val localQuery = remember { mutableStateOf("") }
    val query = searchQuery ?: localQuery.value
    val setQuery: (String) -> Unit = onSearchQueryChange ?: { localQuery.value = it }
    val visible = remember(entries, query) {
        val q = query.trim()
        entries.indices.filter { q.isEmpty() || entries[it].label.contains(q, ignoreCase = true) }
    }
    val rows = remember(visible) { visible.map { FocusRequester() } }
    LaunchedEffect(focusRowIndex, visible) {
        val target = focusRowIndex ?: return@LaunchedEffect
        val pos = visible.indexOf(target)
        if (pos >= 0) {
            runCatching { listState.scrollToItem(pos) }
            runCatching { rows[pos].requestFocus() }
        }
        onRowFocused()
    }
    LaunchedEffect(sheet) {
        if (sheet) runCatching { (focusRequester ?: rows.getOrNull(visible.indexOf(selectedIndex).coerceAtLeast(0)))?.requestFocus() }
    }
    Column(if (sheet) modifier.stageGlass(StageRadii.sheet, focused = true).padding(16.mpx) else modifier) {
        if (sheet) {
            Text(sheetTitle, style = stageText(26, 800))
            Text(sheetHint, style = stageText(15, 500))
        }
        StageSearchField(
            value = query,
            onValueChange = setQuery,
            placeholder = stringResource(R.string.content_search_categories),
            modifier = Modifier.fillMaxWidth(),
            onEditingChange = onSearchEditingChange,
        )
        StageGroupLabel(groupsHeading, sheet)
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(2.mpx)) {
            itemsIndexed(visible, key = { _, index -> entries[index].item.key.toString() }) { pos, index ->
                val entry = entries[index]
                val selected = index == selectedIndex
                StageSurface(
                    onClick = { onSelect(index) },
                    onLongClick = { onLongSelect(index) },
                    radius = 14.mpx,
                    selected = selected,
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.mpx)
                        .focusRequester(rows[pos])
                        .then(if (selected && focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                        .onFocusChanged { if (it.isFocused) onRowFocus(index) }
                        .onPreviewKeyEvent { e ->
                            if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            when (e.key) {
                                Key.DirectionRight -> { onNavigateRight(); true }
                                Key.Menu -> { onLongSelect(index); true }
                                else -> false
                            }
                        },
                ) {
                    Text(
                        entry.label + (entry.count?.let { "  $it" } ?: ""),
                        Modifier.padding(horizontal = 16.mpx),
                        style = stageText(18, if (selected) 700 else 500),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
