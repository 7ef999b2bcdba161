/*
 * Shows a paged list of series either as list rows or as a poster grid. Each item that is loaded
 * reports itself through onShowFocus when it gains focus. Opening an item calls onOpenAt(index)
 * and then vm.openSeries(show). The Menu key and the options action both go to openMenu(show,
 * index). Focus placement is left to gridFocusTarget, which gets the series id, index, current
 * context-menu id and three focus requesters. In list mode each row also takes over D-pad keys,
 * moving by index through the stepper instead of default focus search. Progress and marks are read
 * from State inside composition, so changing either map recomposes the rows that read them.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.shell.components.VodListRow
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.VodStepper
import tv.own.owntv.features.shell.components.vodLine
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.gridFocusTarget
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.theme.mpx

/** One series row in the virtualized list. */
@Composable
private fun LazyItemScope.seriesRow(
    series: LazyPagingItems<SeriesEntity>,
    index: Int,
    posterOf: (SeriesEntity) -> String?,
    onOpenAt: (Int) -> Unit,
    vm: SeriesViewModel,
    contextFocus: FocusRequester,
    targetSeriesId: Long?,
    gridSelFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    stepper: VodStepper,
    onShowFocus: (SeriesEntity) -> Unit,
    locked: Boolean,
    seriesProgress: State<Map<Long, Float>>,
    playlistMarks: State<Map<Long, PlaylistMark>>,
    openMenu: (SeriesEntity, Int) -> Unit,
    contextSeriesId: MutableState<Long?>,
    railFocus: FocusRequester,
) {
    // A null item is a paged slot that has not loaded yet, so the row emits nothing for that index
    // until the data arrives.
    val show = series[index] ?: return
    // Marks are looked up by the show's sourceId, while progress below is looked up by the show's
    // own id.
    val marks = playlistMarks.value
    // The subtitle passes only year and rating; the third vodLine argument is always null here.
    VodListRow(
        title = show.name,
        subtitle = vodLine(show.year, show.rating, null),
        poster = posterOf(show),
        placeholder = OwnTVIcon.SERIES,
        progress = seriesProgress.value[show.id],
        mark = marks[show.sourceId],
        onOpen = { onOpenAt(index); vm.openSeries(show) },
        onOptions = { openMenu(show, index) },
        modifier = Modifier
            .gridFocusTarget(show.id, index, contextSeriesId.value, contextFocus, targetSeriesId, gridSelFocus, firstItemFocus)
            .focusRequester(stepper.focus(index))
            .onFocusChanged { if (it.isFocused) onShowFocus(show) }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown reaches this point, so key-up events always pass through to the
                // default handling.
                when (event.key) {
                    Key.Menu -> {
                        // This gives the same result as the row's onOptions action, so the
                        // hardware Menu key and the on-screen options both open one menu for this
                        // index.
                        openMenu(show, index)
                        true
                    }
                    // Left leaves the list for the rail.
                    Key.DirectionLeft -> {
                        // Returning true after the request keeps default focus search from also
                        // moving focus somewhere else.
                        railFocus.requestFocus()
                        true
                    }
                    // Up/down step row by row; at either end the list keeps focus while locked.
                    Key.DirectionUp, Key.DirectionDown -> {
                        // At index 0, Up gives -1; at index itemCount-1, Down gives itemCount.
                        // Both fall outside the range checked next.
                        val next = if (event.key == Key.DirectionUp) index - 1 else index + 1
                        if (next in 0 until series.itemCount) {
                            // Every row attaches stepper.focus(its own index) to its modifier, so
                            // this moves focus straight to the row at next.
                            stepper.focus(next).requestFocus()
                            true
                        } else {
                            // When locked is true the key is consumed and focus stays on the edge
                            // row. When it is false the event falls through to normal focus
                            // search, which may leave the list.
                            locked
                        }
                    }
                    else -> false
                }
            },
    )
}

/** The poster grid column. */
@Composable
private fun ColumnScope.seriesGridColumn(
    columns: Int,
    glowRoom: Dp,
    glowWide: Modifier,
    gridState: LazyGridState,
    onOpenAt: (Int) -> Unit,
    series: LazyPagingItems<SeriesEntity>,
    posterW: Dp,
    seriesProgress: State<Map<Long, Float>>,
    targetSeriesId: Long?,
    onShowFocus: (SeriesEntity) -> Unit,
    vm: SeriesViewModel,
    posterOf: (SeriesEntity) -> String?,
    contextFocus: FocusRequester,
    gridSelFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    contextSeriesId: MutableState<Long?>,
    openMenu: (SeriesEntity, Int) -> Unit,
) = LazyVerticalGrid(
    columns = GridCells.Fixed(columns),
    state = gridState,
    modifier = Modifier.fillMaxWidth().weight(1f).then(glowWide),
    contentPadding = PaddingValues(
        start = glowRoom,
        top = 12.mpx,
        end = glowRoom,
        bottom = 24.mpx,
    ),
    horizontalArrangement = Arrangement.spacedBy(20.mpx),
    verticalArrangement = Arrangement.spacedBy(30.mpx),
) {
    // Items are keyed by series id, so focus and item state stay with the same series as pages
    // load. All cells share one content type.
    items(
        count = series.itemCount,
        key = series.itemKey { it.id },
        contentType = series.itemContentType { "series" },
    ) { index ->
        val show = series[index] ?: return@items
        // Poster height is 1.5 times the width, so a posterW of 200 gives a 300-high poster. The
        // rating paper appears only for a rating above zero; a null or zero rating shows none.
        // Apart from Menu, keys are left to the grid's default focus movement.
        StagePoster(
            title = show.name,
            onOpen = { onOpenAt(index); vm.openSeries(show) },
            width = posterW,
            height = posterW * 1.5f,
            modifier = Modifier
                .gridFocusTarget(show.id, index, contextSeriesId.value, contextFocus, targetSeriesId, gridSelFocus, firstItemFocus).onFocusChanged { if (it.isFocused) onShowFocus(show) }
                .onPreviewKeyEvent { event ->
                    // The menu key opens the options for this poster.
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Menu) {
                        openMenu(show, index)
                        true
                    } else {
                        // Returning false lets D-pad and select keys reach the grid's own focus
                        // handling and the poster's click.
                        false
                    }
                },
            paper = show.rating?.takeIf { it > 0 }?.let(::vodRating),
            onOptions = { openMenu(show, index) },
            showTitle = true,
            progress = seriesProgress.value[show.id],
        ) {
            // posterOf may return null, and the SERIES placeholder icon is passed along with it.
            VodPosterArt(url = posterOf(show), placeholder = OwnTVIcon.SERIES)
        }
    }
}
