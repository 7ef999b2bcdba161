/*
 * Draws the series catalogue from a paged source as either a fixed-column poster grid or a
 * numbered single-column list, each filling the remaining height of its parent column. Both
 * layouts key items by series id and tag every item with gridFocusTarget, sharing the
 * contextSeriesId state and the same focus requesters. Clicks report the item index through
 * onOpenAt before asking the view model to open the series, and focus changes report the series
 * through onShowFocus. Key handlers in both layouts open the context menu or move focus out of the
 * content to the left; anything else falls through to normal focus movement.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.VodStepper
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.gridFocusTarget
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.theme.mpx

// Scales a value given in 1920-wide design pixels to the actual screen width.
private fun scaledDp(screenW: Float, px: Int): Dp = (screenW * (px / 1920f)).dp

/**
 * Lays out the poster grid with columns fixed cells, sizing side padding to screen width and
 * putting glowRoom below the last row; per-item focus wiring, progress and key handling come from
 * the caller's state and callbacks.
 */
@Composable
private fun ColumnScope.seriesGridContent(
    columns: Int,
    glowRoom: Dp,
    effectiveGridState: LazyGridState,
    onOpenAt: (Int) -> Unit,
    series: LazyPagingItems<SeriesEntity>,
    seriesProgress: State<Map<Long, Float>>,
    targetSeriesId: Long?,
    onShowFocus: (SeriesEntity) -> Unit,
    vm: SeriesViewModel,
    posterOf: (SeriesEntity) -> String,
    screenW: Float,
    contextFocus: FocusRequester,
    gridSelFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    contextSeriesId: MutableState<Long?>,
    openMenu: (SeriesEntity, Int) -> Unit,
    categoriesOpen: MutableState<Boolean>,
) {
    // Side padding is scaled from design pixels: at a 1280-wide screen the start padding is 1280 ×
    // 84 / 1920 = 56dp and the end padding is 1280 × 64 / 1920 ≈ 42.7dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        state = effectiveGridState,
        contentPadding = PaddingValues(
            start = scaledDp(screenW, 84),
            top = 14.mpx,
            end = scaledDp(screenW, 64),
            bottom = glowRoom,
        ),
        verticalArrangement = Arrangement.spacedBy(30.mpx),
        horizontalArrangement = Arrangement.spacedBy(26.mpx),
    ) {
        // Keying by series id keeps an item's identity across page loads and reordering. Reading
        // series[index] also tells Paging which position is in use, and a null placeholder renders
        // nothing for that cell.
        items(
            count = series.itemCount,
            key = series.itemKey { it.id },
            contentType = series.itemContentType { "series" },
        ) { index ->
            val show = series[index] ?: return@items
            // The click records the index through onOpenAt first, then asks the view model to open
            // the series.
            StagePoster(
                title = show.name,
                onClick = {
                    onOpenAt(index)
                    vm.openSeries(show)
                },
                width = 196.mpx,
                height = 294.mpx,
                modifier = Modifier
                    .gridFocusTarget(
                        uid = show.id,
                        index = index,
                        contextId = contextSeriesId.value,
                        contextFocus = contextFocus,
                        targetId = targetSeriesId,
                        gridFocus = gridSelFocus,
                        firstFocus = firstItemFocus,
                    )
                    .onFocusChanged { if (it.isFocused) onShowFocus(show) }
                    .onPreviewKeyEvent { keyEvent ->
                        when {
                            // Only KeyDown is acted on, so KeyUp and repeats of other keys return
                            // false and reach default handling.
                            keyEvent.type != KeyEventType.KeyDown -> false
                            // The Menu key and a long press both open the same context menu for
                            // this series and index.
                            keyEvent.key == Key.Menu -> {
                                openMenu(show, index)
                                true
                            }
                            // index % columns == 0 marks the first column: with 6 columns, index
                            // 12 gives 0, so Left on that cell opens the categories panel and is
                            // consumed instead of moving focus.
                            keyEvent.key == Key.DirectionLeft && index % columns == 0 -> {
                                categoriesOpen.value = true
                                true
                            }
                            else -> false
                        }
                    },
                rating = show.rating?.takeIf { it > 0 }?.vodRating(),
                onLongClick = { openMenu(show, index) },
                progress = seriesProgress.value[show.id],
            ) {
                // posterOf supplies the image string, with OwnTVIcon.SERIES passed alongside it to
                // VodPosterArt.
                VodPosterArt(posterOf(show), OwnTVIcon.SERIES)
            }
        }
    }
}

/**
 * Lays out the same paged series as a vertical list of VideoListItem rows, with glowRoom side
 * padding, a one-based number per row, and a meta line that depends on watched state and release
 * dates.
 */
@Composable
private fun ColumnScope.seriesListContent(
    glowRoom: Dp,
    glowWide: Modifier,
    effectiveListState: LazyListState,
    onOpenAt: (Int) -> Unit,
    series: LazyPagingItems<SeriesEntity>,
    posterOf: (SeriesEntity) -> String,
    seriesProgress: State<Map<Long, Float>>,
    playlistMarks: State<*>,
    vm: SeriesViewModel,
    targetSeriesId: Long?,
    stepper: VodStepper,
    onShowFocus: (SeriesEntity) -> Unit,
    locked: Boolean,
    contextFocus: FocusRequester,
    gridSelFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    openMenu: (SeriesEntity, Int) -> Unit,
    contextSeriesId: MutableState<Long?>,
    railFocus: FocusRequester,
) {
    // glowWide is applied after weight, so it acts on the list's final weighted size.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .then(glowWide),
        state = effectiveListState,
        contentPadding = PaddingValues(
            start = glowRoom,
            end = glowRoom,
            bottom = 16.mpx,
        ),
        verticalArrangement = Arrangement.spacedBy(6.mpx),
    ) {
        // Same id keys as the grid, so an item keeps its identity when switching between pages of
        // loaded data.
        items(
            count = series.itemCount,
            key = series.itemKey { it.id },
            contentType = series.itemContentType { "series" },
        ) { index ->
            val show = series[index] ?: return@items
            val target = show
            // numberLabel is one-based: the first row, index 0, shows "1".
            VideoListItem(
                image = posterOf(target),
                title = target.name,
                category = target.categoryName.orEmpty(),
                numberLabel = (index + 1).toString(),
                meta = meta@{
                    // Reading playlistMarks.value here registers a state read, so whatever scope
                    // evaluates this lambda re-runs when the marks change even though the value is
                    // unused.
                    @Suppress("UNUSED_EXPRESSION") playlistMarks.value
                    // A visited series shows "Watched" in place of the year label.
                    if (vm.isSeriesVisited(target.id)) {
                        return@meta "Watched"
                    }
                    // Otherwise the view model builds the label from releaseDate and firstAirDate.
                    vm.seriesYearLabel(
                        releaseDate = target.releaseDate,
                        firstAirDate = target.firstAirDate,
                    )
                },
                progress = seriesProgress.value[target.id],
                stepper = stepper,
                selected = false,
                locked = locked,
                onClick = {
                    onOpenAt(index)
                    vm.openSeries(target)
                },
                onFocused = { onShowFocus(target) },
                modifier = Modifier
                    .gridFocusTarget(
                        uid = target.id,
                        index = index,
                        contextId = contextSeriesId.value,
                        contextFocus = contextFocus,
                        targetId = targetSeriesId,
                        gridFocus = gridSelFocus,
                        firstFocus = firstItemFocus,
                    )
                    .onPreviewKeyEvent(
                        remember(index, target) {
                            { keyEvent: KeyEvent ->
                                when {
                                    // The handler is remembered per (index, target), so a new
                                    // lambda is made only when the row's position or series
                                    // changes; as in the grid, only KeyDown is handled.
                                    keyEvent.type != KeyEventType.KeyDown -> false
                                    // In the list, Right opens the context menu instead of moving
                                    // focus sideways.
                                    keyEvent.key == Key.DirectionRight -> {
                                        openMenu(target, index)
                                        true
                                    }
                                    // Menu and Spacebar open the same menu as Right.
                                    keyEvent.key == Key.Menu || keyEvent.key == Key.Spacebar -> {
                                        openMenu(target, index)
                                        true
                                    }
                                    // Left is consumed only on rows with an even index; on odd
                                    // rows it returns false and falls through.
                                    keyEvent.key == Key.DirectionLeft && index % 2 == 0 -> {
                                        // The stored id is passed back to every row's
                                        // gridFocusTarget as contextId on the next composition.
                                        contextSeriesId.value = target.id
                                        // Focus then moves to railFocus.
                                        railFocus.requestFocus()
                                        true
                                    }
                                    else -> false
                                }
                            }
                        },
                    ),
            )
        }
    }
}

// Places the content shifted left by extra so it can extend past its bounds.
private fun Placeable.PlacementScope.placeAtOffset(placeable: Placeable, extra: Int) =
    placeable.place(-extra, 0)
