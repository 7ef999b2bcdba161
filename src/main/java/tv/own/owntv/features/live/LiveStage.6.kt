/*
 * Renders the live-TV category list, optionally inside a titled glass sheet, with a search query
 * that narrows the rows by label. The query lives in local state unless the caller supplies one.
 * The list of matching indices drives a parallel list of focus requesters, kept per entry key. Two
 * effects move focus: one follows the selected row while the list holds focus, the other answers
 * an explicit focus request and then reports back. Back clears the search first, Right hands off
 * to the channel list, and drawing is left to LiveCategoriesContent under an edge-scrolling
 * bring-into-view spec.
 */
package tv.own.owntv.features.live

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
fun LiveCategories(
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
    // Read only when searchQuery is null; once the caller passes a query, this state is ignored.
    val localQuery = remember { mutableStateOf("") }
    val query = searchQuery ?: localQuery.value
    // Edits go to the caller's callback when one is given, otherwise into localQuery. The lambda
    // is remembered so the fallback keeps one identity across recompositions.
    val setQuery: (String) -> Unit =
        onSearchQueryChange ?: remember<(String) -> Unit> { { localQuery.value = it } }

    // The visible rows: all indices when the query is blank, else a case-insensitive
    // substring match on the label. [selectedIndex]/[focusRowIndex] are mapped onto this list.
    val visible =
        remember(entries, query) {
            // The query is trimmed before matching. For example, " news " with labels ["Sport",
            // "World News"] yields [1].
            val q = query.trim()
            if (q.isEmpty()) {
                entries.indices.toList()
            } else {
                entries.indices.filter { entries[it].label.contains(q, ignoreCase = true) }
            }
        }

    // FocusRequesters keyed by the entry's key, so a row keeps its focus target across
    // filtering; keys no longer present in [entries] are dropped.
    val focusers = remember { HashMap<Any, FocusRequester>() }
    // Used as a remember key, and List equality compares contents, so rowFocusers is rebuilt only
    // when the keys themselves change.
    val entryKeys = entries.map { it.item.key }
    val rowFocusers =
        remember(entryKeys, visible) {
            // Requesters whose keys left entries are pruned. With an empty entries list the map is
            // left as it is. The result is parallel to visible: rowFocusers[pos] belongs to
            // entries[visible[pos]].
            val keep = entries.map { it.item.key }.toHashSet()
            if (keep.isNotEmpty()) focusers.keys.retainAll(keep)
            visible.map { entryIndex -> focusers.getOrPut(entries[entryIndex].item.key) { FocusRequester() } }
        }
    // Focus target of the category search field.
    val searchFocusRequester = remember { FocusRequester() }
    // True while the category search field is being edited.
    val searchEditingOnTv = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Whether the list currently holds focus.
    val hasFocus = remember { mutableStateOf(false) }

    // While the list has focus, keep the selected row scrolled into view and focused.
    LaunchedEffect(selectedIndex) {
        // pos is the row's place in visible, not in entries, and the scroll target is pos + 1. For
        // example, selectedIndex 7 with visible [2, 5, 7] gives pos 2 and a scroll to item 3.
        // hasFocus is read once at launch, so a selection change while unfocused does nothing.
        val pos = visible.indexOf(selectedIndex)
        if (hasFocus.value && pos >= 0) {
            runCatching { listState.scrollToItem(pos + 1) }
            // Waiting one frame lets the scrolled-to row compose before its requester is asked for
            // focus. runCatching absorbs the failure if it is still not attached.
            withFrameNanos { }
            runCatching { rowFocusers[pos].requestFocus() }
        }
    }

    // Moves focus to the requested row, then reports it through [onRowFocused].
    LaunchedEffect(focusRowIndex, visible) {
        // Relaunches when the request or the filter changes. onRowFocused runs on every non-null
        // path, including when the row is filtered out, so the caller can always clear its
        // request.
        val target = focusRowIndex
        if (target == null) return@LaunchedEffect
        val pos = visible.indexOf(target)
        if (pos < 0) {
            onRowFocused()
            return@LaunchedEffect
        }
        // Try to focus the row directly; if that fails, scroll to it and retry after a frame.
        val focused = runCatching { rowFocusers[pos].requestFocus() }.getOrDefault(false)
        if (!focused) {
            runCatching { listState.scrollToItem(pos + 1) }
            withFrameNanos { }
            runCatching { rowFocusers[pos].requestFocus() }
        }
        onRowFocused()
    }

    // Back clears the category search first while the list has focus.
    BackHandler(enabled = hasFocus.value && query.isNotEmpty()) {
        // The query is cleared first; the list is then scrolled to its top and, after a frame,
        // focus moves to the search field.
        setQuery("")
        coroutineScope.launch {
            runCatching { listState.scrollToItem(0) }
            withFrameNanos { }
            runCatching { searchFocusRequester.requestFocus() }
        }
    }

    // Index within entries of the first Folder or Custom key, or -1 if there is none. It is passed
    // down together with groupsHeading.
    val firstGroup = entries.indexOfFirst { it.item.key is LiveKey.Folder || it.item.key is LiveKey.Custom }
    // Right (key down) opens the channel list and consumes the event.
    val rightKey =
        Modifier.onPreviewKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight) {
                onNavigateRight()
                true
            } else {
                false
            }
        }
    val accent = stageAccent

    // In sheet mode the glass background and padding are appended to the caller's modifier.
    // Otherwise the caller's modifier is used unchanged.
    Column(
        modifier = modifier.then(if (sheet) Modifier.stageGlass(StageRadii.sheet, true).padding(horizontal = 16.mpx, vertical = 26.mpx) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (sheet) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.mpx, end = 14.mpx, bottom = 16.mpx),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight with fill = false lets a long title shrink and ellipsize, so the hint
                // keeps its space.
                Text(
                    sheetTitle,
                    modifier = Modifier.weight(1f, fill = false),
                    color = StageColors.Text,
                    style = stageText(26, 800),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(sheetHint, modifier = Modifier.padding(start = 16.mpx), color = StageColors.Muted, style = stageText(17, 400), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Rows brought into view by focus inside the content scroll by this spec, not by the
        // default one.
        CompositionLocalProvider(LocalBringIntoViewSpec provides edgeScrollSpec) {
            LiveCategoriesContent(focusRequester, visible, selectedIndex, rowFocusers, coroutineScope, listState, onSearchEditingChange, onRowFocus, sheet, roundRobin, query, rightKey, setQuery, entries, firstGroup, groupsHeading, accent, onSelect, onLongSelect, hasFocus, searchFocusRequester, searchEditingOnTv)
        }
    }
}

/**
 * Holds the shared StageEdgeScrollSpec under a local name for the provider above.
 */
private val edgeScrollSpec: BringIntoViewSpec = StageEdgeScrollSpec
