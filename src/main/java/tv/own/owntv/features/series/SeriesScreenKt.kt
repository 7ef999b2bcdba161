/*
 * Restores keyboard focus onto a remembered or selected series in the paged series pane, which can
 * be shown as a list or a grid. It also provides small accessors for pane state.
 * seriesGridFocusTitles resolves a target id, scrolls to its position through
 * seriesGridScrollToIndex, and then retries focus each frame. perCategorySeriesIds is written by
 * seriesGridLambda120 whenever a series gains focus. seriesGridFocusTitles reads it only while
 * rememberSeries is on, so each category can reopen on its last series.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.live.LiveKey

private fun seriesGridFocusTitles(
    perCategorySeriesIds: SnapshotStateMap<LiveKey, Long>,
    scope: CoroutineScope,
    rememberSeries: State<Boolean>,
    selectedKey: State<LiveKey>,
    selectedSeries: State<SeriesEntity?>,
    series: LazyPagingItems<SeriesEntity>,
    usesList: Boolean,
    effectiveListState: LazyListState,
    effectiveGridState: LazyGridState,
    gridPaneFocused: MutableState<Boolean>,
    gridSelFocus: FocusRequester,
    contextFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    listSearchFocus: FocusRequester,
) {
    // Resolve the id to focus from the per-category remembered id first, falling back
    // to the lifted `selectedSeries` for the non-remember case / a category never opened.
    val targetId: Long? =
        if (rememberSeries.value) (perCategorySeriesIds[selectedKey.value] ?: selectedSeries.value?.id)
        else selectedSeries.value?.id
    scope.launch {
        // With no items loaded there is nothing to scroll to, so focus goes to the search field
        // and the coroutine ends early.
        val targetIndex = if (series.itemCount > 0) {
            // The lookup uses only the loaded snapshot, so an unloaded or missing id gives -1,
            // which becomes index 0. For example, a target at position 3 gives 3, and an absent
            // target gives 0.
            targetId?.let { tid -> series.itemSnapshotList.items.indexOfFirst { it.id == tid } }
                ?.takeIf { it >= 0 } ?: 0
        } else {
            runCatching { listSearchFocus.requestFocus() }
            return@launch
        }
        seriesGridScrollToIndex(usesList, effectiveListState, effectiveGridState, targetIndex)
        // Waiting one frame lets the scroll apply before any focus request is made.
        withFrameNanos { }
        // Retry focusing for up to 40 frames unless the grid pane already holds focus.
        repeat(40) {
            if (!gridPaneFocused.value) {
                // Without a target id, or when focusing the current title fails, the first item is
                // focused instead.
                if (targetId == null || !seriesGridFocusCurrentTitle(gridSelFocus, contextFocus, firstItemFocus)) {
                    runCatching { firstItemFocus.requestFocus() }
                }
            }
            withFrameNanos { }
        }
    }
}

private fun seriesGridLambda104(cinematicSheetPctState: State<Int>): Int = cinematicSheetPctState.value

private fun seriesGridLambda110(catFocusIndex: MutableState<Int?>): Int? = catFocusIndex.value

private fun seriesGridLambda111(catFocusIndex: MutableState<Int?>, value: Int?) {
    catFocusIndex.value = value
}

private fun seriesGridLambda115(selectedIndex: Int, catFocusIndex: MutableState<Int?>): Int {
    val focused = seriesGridLambda110(catFocusIndex)
    // A pending category focus index wins over the selection. For example, a focused index of 2
    // with a selected index of 5 returns 2, and null returns 5.
    return focused.takeIf { it != null } ?: selectedIndex
}

private fun seriesGridLambda120(vm: SeriesViewModel, perCategorySeriesIds: SnapshotStateMap<LiveKey, Long>, rememberSeries: State<Boolean>, selectedKey: State<LiveKey>, show: SeriesEntity) {
    vm.onSeriesFocused(show)
    // The id is stored under the current category key only when remembering is on, and this is
    // what a later focus restore reads.
    if (rememberSeries.value) perCategorySeriesIds[selectedKey.value] = show.id
}

private fun seriesGridLambda125(series: LazyPagingItems<SeriesEntity>, usesList: Boolean, effectiveListState: LazyListState, effectiveGridState: LazyGridState, selectedSeries: State<SeriesEntity?>): Int {
    // With no selection, the result is the first visible index of whichever layout, list or grid,
    // is active.
    val sel = selectedSeries.value ?: return if (usesList) effectiveListState.firstVisibleItemIndex else effectiveGridState.firstVisibleItemIndex
    val idx = series.itemSnapshotList.items.indexOfFirst { it.id == sel.id }
    // A selection missing from the loaded snapshot also falls back to the first visible index.
    return idx.takeIf { it >= 0 } ?: if (usesList) effectiveListState.firstVisibleItemIndex else effectiveGridState.firstVisibleItemIndex
}

private fun seriesGridLambda126(scope: CoroutineScope, series: LazyPagingItems<SeriesEntity>, onShowFocus: (Long) -> Unit, usesList: Boolean, effectiveListState: LazyListState, effectiveGridState: LazyGridState, gridSelFocus: FocusRequester, firstItemFocus: FocusRequester, targetIndex: Int) {
    // The work runs in a coroutine on scope, so this function returns before focus is moved.
    scope.launch {
        seriesGridPaneModifierLambda(series, targetIndex, onShowFocus, usesList, effectiveListState, effectiveGridState, gridSelFocus, firstItemFocus)
    }
}

private fun seriesGridLambda131(searchEditing: MutableState<Boolean>): Boolean = searchEditing.value

private fun seriesGridLambda132(searchEditing: MutableState<Boolean>, value: Boolean) {
    searchEditing.value = value
}
