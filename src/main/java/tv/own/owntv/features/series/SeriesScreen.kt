/*
 * Renders the series tab by watching the view model's opened show and showing either that show's
 * episodes or the show grid. Across that swap it keeps two pieces of restore state: the last
 * opened show's id and the grid index that SeriesGrid reports on commit. Both are passed back to
 * the grid and cleared once the grid reports it has restored. A non-null lockedKey pins the shared
 * view model while the screen stays composed.
 */
package tv.own.owntv.features.series

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text as M3Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.util.Locale as JavaLocale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.content.AirDate
import tv.own.owntv.core.content.EpisodeOrder
import tv.own.owntv.core.content.EpisodeTitles
import tv.own.owntv.core.customize.CategoryRestorePlan
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.ProviderTags
import tv.own.owntv.core.metadata.MetadataCast
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.customize.MoveTarget
import tv.own.owntv.features.epg.GuideMenuHost
import tv.own.owntv.features.live.EdgeScrollSpec
import tv.own.owntv.features.live.LiveCategories
import tv.own.owntv.features.live.LiveCategoryEntry
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.live.displayLabel
import tv.own.owntv.features.settings.data.computePanelWidths
import tv.own.owntv.features.shell.components.MediaDetailsScreen
import tv.own.owntv.features.shell.components.MediaDetailsUi
import tv.own.owntv.features.shell.components.VodCinematicBackdrop
import tv.own.owntv.features.shell.components.VodDetailsCard
import tv.own.owntv.features.shell.components.VodHeader
import tv.own.owntv.features.shell.components.VodHero
import tv.own.owntv.features.shell.components.VodListRow
import tv.own.owntv.features.shell.components.VodOptionsMenu
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.VodSortTool
import tv.own.owntv.features.shell.components.VodStepper
import tv.own.owntv.features.shell.components.VodTitleInfo
import tv.own.owntv.features.shell.components.cinematicQualityBadges
import tv.own.owntv.features.shell.components.rememberVodStepper
import tv.own.owntv.features.shell.components.vodCount
import tv.own.owntv.features.shell.components.vodLine
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.features.shell.components.vodRuntime
import tv.own.owntv.features.shell.components.vodSortLabel
import tv.own.owntv.features.subtitles.SubtitleDeletePopup
import tv.own.owntv.ui.components.InAppToast
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.MenuAction
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.ResumeDialog
import tv.own.owntv.ui.components.SetTmdbNameDialog
import tv.own.owntv.ui.components.TrailerPlayerScreen
import tv.own.owntv.ui.components.gridFocusTarget
import tv.own.owntv.ui.components.rememberInAppToast
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.format.rememberAirDateFormatter
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageGroupLabel
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageMenuChoice
import tv.own.owntv.ui.stage.StageMenuHeader
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSegmented
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.stage.backdropLeftWash
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.dissolveEdges
import tv.own.owntv.ui.theme.gradientWash
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The series landing tab. Shows the show grid (SeriesGrid) by default; opening a show swaps to an
 * episode view in-place.
 */
@Composable
fun SeriesScreen(
    onFullscreen: () -> Unit,
    onChildFocused: () -> Unit,
    restoreFocus: Boolean = false,
    onRestored: () -> Unit = {},
    modifier: Modifier = Modifier,
    lockedKey: LiveKey? = null,
    onEntryHook: ((() -> Boolean) -> Unit)? = null,
) {
    val vm = koinViewModel<SeriesViewModel>()
    // Hold the view model on the locked key while this screen is shown.
    if (lockedKey != null) {
        // Keyed on lockedKey, so a new key disposes the old effect (unlock) before lock runs with
        // the new one.
        DisposableEffect(lockedKey) {
            vm.lock(lockedKey)
            onDispose { vm.unlock() }
        }
    }
    val open by vm.openedSeries.collectAsStateWithLifecycle()
    // Which show to return to on the grid (null = nothing to restore). Taken from the view model's
    // openedSeries, updated whenever an opened show is seen.
    var returnTo by remember { mutableStateOf<Long?>(null) }
    // When open turns null the last id is kept, so the grid receives the show just closed. For
    // example, opening id 7 and closing it passes restoreId 7.
    LaunchedEffect(open) { open?.let { returnTo = it.id } }
    // The grid restore index, reported by SeriesGrid through onCommit. -1 = nothing captured.
    var returnIndex by remember { mutableIntStateOf(-1) }
    open?.let { show ->
        EpisodeView(
            series = show,
            vm = vm,
            onFullscreen = onFullscreen,
            onChildFocused = onChildFocused,
            restoreFocus = restoreFocus,
            onRestored = onRestored,
            modifier = modifier,
        )
    } ?: run {
        // Swapping to the grid: drain restoreFocus so a pending restore request doesn't leak.
        if (restoreFocus) onRestored()
        SeriesGrid(
            vm = vm,
            onChildFocused = onChildFocused,
            restoreId = returnTo,
            restoreIndex = returnIndex,
            onCommit = { returnIndex = it },
            onRestored = { returnTo = null; returnIndex = -1 },
            lockedKey = lockedKey,
            onEntryHook = onEntryHook,
            modifier = modifier,
        )
    }
}

/*
 * Draws the series catalogue from a paged source as either a fixed-column poster grid or a
 * numbered single-column list, each filling the remaining height of its parent column. Both
 * layouts key items by series id and tag every item with gridFocusTarget, sharing the
 * contextSeriesId state and the same focus requesters. Clicks report the item index through
 * onOpenAt before asking the view model to open the series, and focus changes report the series
 * through onShowFocus. Key handlers in both layouts open the context menu or move focus out of the
 * content to the left; anything else falls through to normal focus movement.
 */
// Scales a value given in 1920-wide design pixels to the actual screen width.
private fun scaledDp(screenW: Float, px: Int): Dp = (screenW * (px / 1920f)).dp

/**
 * Lays out the poster grid with columns fixed cells, sizing side padding to screen width and
 * putting glowRoom below the last row; per-item focus wiring, progress and key handling come from
 * the caller's state and callbacks.
 */
@Composable
private fun ColumnScope.CinematicSeriesGrid(
    columns: Int,
    glowRoom: Dp,
    effectiveGridState: LazyGridState,
    onOpenAt: (Int) -> Unit,
    series: LazyPagingItems<SeriesEntity>,
    seriesProgress: State<Map<Long, Float>>,
    targetSeriesId: Long?,
    onShowFocus: (SeriesEntity) -> Unit,
    vm: SeriesViewModel,
    posterOf: (SeriesEntity) -> String?,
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
    posterOf: (SeriesEntity) -> String?,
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
            val target = series[index] ?: return@items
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

/*
 * Shows a paged list of series either as list rows or as a poster grid. Each item that is loaded
 * reports itself through onShowFocus when it gains focus. Opening an item calls onOpenAt(index)
 * and then vm.openSeries(show). The Menu key and the options action both go to openMenu(show,
 * index). Focus placement is left to gridFocusTarget, which gets the series id, index, current
 * context-menu id and three focus requesters. In list mode each row also takes over D-pad keys,
 * moving by index through the stepper instead of default focus search. Progress and marks are read
 * from State inside composition, so changing either map recomposes the rows that read them.
 */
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
            onClick = { onOpenAt(index); vm.openSeries(show) },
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
            rating = show.rating?.takeIf { it > 0 }?.vodRating(),
            onLongClick = { openMenu(show, index) },
            showTitle = true,
            progress = seriesProgress.value[show.id],
        ) {
            // posterOf may return null, and the SERIES placeholder icon is passed along with it.
            VodPosterArt(url = posterOf(show), placeholder = OwnTVIcon.SERIES)
        }
    }
}

/*
 * Builds the details-panel model for one episode by merging its own fields with optional cached
 * metadata, where tmdbWins decides which source's title and overview come first.
 */
@Composable
private fun buildEpisodeDetails(
    ep: EpisodeEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean,
): MediaDetailsUi {
    // Prefers the metadata backdrop path and falls back to the poster path.
    val still = MetadataImages.backdrop(meta?.backdropPath ?: meta?.posterPath)
    // A blank metadata title counts as missing; when tmdbWins is false, the episode's own display
    // title is always used.
    val title = (if (tmdbWins) meta?.title?.takeIf { it.isNotBlank() } else null)
        ?: episodeDisplayTitle(ep)
    val overview = if (tmdbWins) {
        // Only a null metadata overview falls through to the plot here, so a blank one is kept.
        meta?.overview ?: ep.plot
    } else {
        ep.plot?.takeIf { it.isNotBlank() } ?: meta?.overview
    }
    // Fall back to the release year when no air date label is available.
    val airDate = rememberAirDateLabel(ep, meta)
        ?: meta?.year?.let { localizedInteger(it, groupThousands = false) }
    // Ratings of zero or below are treated as absent, so no rating text is shown.
    val ratingValue = meta?.rating?.takeIf { it > 0.0 }
    val ratingText = ratingValue?.let { stringResource(R.string.content_rating, it) }
    // With only an air date, stats is just that label with no separator; with neither value, it is
    // an empty string.
    val stats = listOfNotNull(airDate, ratingText).joinToString(
        separator = stringResource(R.string.content_metadata_separator),
    )
    return MediaDetailsUi(
        title = title,
        subtitle = stringResource(R.string.content_season_episode, ep.seasonNumber, ep.episodeNumber),
        imageUrl = still,
        overview = overview,
        stats = stats,
    )
}

/*
 * Shows one series' seasons and episodes and every menu and dialog opened from them. It reads the
 * view-model flows, works out the season order, the active season and the visible episode list,
 * and passes all of it to EpisodeBrowser. Local state flags each control one overlay composed
 * after the browser: the episode menu, details, sort picker, series menu, trailer, TMDb-name
 * dialog, subtitle popup and resume prompt. Clearing a flag closes its overlay. Several
 * LaunchedEffects place focus on load, on restore and after overlays close, waiting a frame or a
 * short delay so the focus targets exist first. Playback goes through startEpisode, which may ask
 * whether to resume before calling the view model.
 */
/**
 * Episode view of a series: season and episode lists plus the series and episode
 * menus and dialogs.
 */
@Composable
private fun EpisodeView(
    series: SeriesEntity,
    vm: SeriesViewModel,
    onFullscreen: () -> Unit,
    onChildFocused: () -> Unit,
    restoreFocus: Boolean,
    onRestored: () -> Unit,
    modifier: Modifier,
) {
    val downloadedMsg = stringResource(R.string.content_already_downloaded)
    // Toast texts are read here during composition because the menu lambdas that show them run
    // outside it and cannot call stringResource.
    val refetchingMsg = stringResource(R.string.content_refetching_tmdb)
    val researchingMsg = stringResource(R.string.content_researching_tmdb)
    // Each flow is collected with the lifecycle, so collection pauses while the screen is stopped,
    // and any new value recomposes this function.
    val episodes by vm.episodes.collectAsStateWithLifecycle()
    val loading by vm.episodesLoading.collectAsStateWithLifecycle()
    val failure by vm.episodesFailure.collectAsStateWithLifecycle()
    val favoriteIds by vm.favoriteIds.collectAsStateWithLifecycle()
    val episodeDownloads by vm.episodeDownloads.collectAsStateWithLifecycle()
    val selectedSeason by vm.selectedSeason.collectAsStateWithLifecycle()
    val lastPlayedEpisodeId by vm.lastPlayedEpisodeId.collectAsStateWithLifecycle()
    val selectedEpisode by vm.selectedEpisode.collectAsStateWithLifecycle()
    val selectedEpisodeMeta by vm.selectedEpisodeMeta.collectAsStateWithLifecycle()
    val selectedSeriesMeta by vm.selectedSeriesMeta.collectAsStateWithLifecycle()
    val railItems by vm.railItems.collectAsStateWithLifecycle()
    val metadataMode by vm.metadataMode.collectAsStateWithLifecycle()
    val episodeProgressMap by vm.episodeProgress.collectAsStateWithLifecycle()
    val completedEpisodeIds by vm.completedEpisodeIds.collectAsStateWithLifecycle()
    val hideWatched by vm.hideWatched.collectAsStateWithLifecycle()
    val seriesOrder by vm.seriesOrder.collectAsStateWithLifecycle()
    val nextUpEpisodeId by vm.nextUpEpisodeId.collectAsStateWithLifecycle()
    val episodeViewMode by vm.episodeViewMode.collectAsStateWithLifecycle()
    val episodeIsGrid = episodeViewMode == SettingsRepository.VodViewMode.GRID
    // There is one scroll state per layout, and both are always remembered; scrollEpisodes drives
    // only the one that matches episodeIsGrid.
    val episodeListState: LazyListState = rememberLazyListState()
    val episodeGridState = rememberLazyGridState()
    // Cached per-episode metadata for the season, keyed by episode id; the episode names, fallback
    // posters and menu stills below look it up.
    val seasonEpisodeMeta by vm.seasonEpisodeMeta.collectAsStateWithLifecycle()
    val seasonRowState: LazyListState = rememberLazyListState()
    // These focus targets go to EpisodeBrowser as the selected card, the first card, the sort
    // button and the more button; the effects below request them after loading, restoring or
    // closing overlays.
    val selectedEpisodeFocus = remember { FocusRequester() }
    val episodeFirstEpFocus = remember { FocusRequester() }
    val episodeSortFocus = remember { FocusRequester() }
    val episodeMoreFocus = remember { FocusRequester() }
    // Set once initial focus has been placed, or skipped because of a restore, so the
    // initial-focus effect runs its body at most once even when its keys change.
    var episodesInitialFocused by remember { mutableStateOf(false) }
    // Episode the context menu is currently open for (null when closed).
    var episodeMenuFor by remember { mutableStateOf<EpisodeEntity?>(null) }
    // Episode whose TMDb details dialog is open (null when closed).
    var episodeDetailsFor by remember { mutableStateOf<EpisodeEntity?>(null) }
    // Downloaded-subtitle files linked to the episode the context menu is open for.
    var menuSubs by remember { mutableStateOf<List<LinkedSubtitle>>(emptyList()) }
    // While this is true the episode context menu is hidden; both the menu and the popup read
    // their episode from episodeMenuFor.
    var showEpisodeDeleteSubs by remember { mutableStateOf(false) }
    var showSorting by remember { mutableStateOf(false) }
    var seriesMenuOpen by remember { mutableStateOf(false) }
    // Records that the series-menu flow was entered, so the focus hand-off effect returns focus to
    // the more button only after that flow and never on first composition.
    var seriesMenuFlowOpen by remember { mutableStateOf(false) }
    // Trailer player (video key) and the TMDb series-details dialog.
    var trailerVideoKey by remember { mutableStateOf<String?>(null) }
    var showSeriesDetails by remember { mutableStateOf(false) }
    var showSetTmdbName by remember { mutableStateOf(false) }
    // Id of the episode whose context menu was opened last; it stays set after the menu closes so
    // the focus effects know a card should get focus back, and it is null until a menu has been
    // opened.
    var contextEpisodeId by remember { mutableStateOf<Long?>(null) }
    // Passed to EpisodeBrowser as contextFocus and requested when the episode menu or its details
    // dialog closes.
    val contextEpisodeFocus = remember { FocusRequester() }
    val toast = rememberInAppToast()

    // Scrolls whichever episode layout is active to [index].
    suspend fun scrollEpisodes(index: Int) {
        // scrollToItem jumps without animation and suspends, so every caller runs it inside a
        // coroutine and can request focus right after it.
        if (episodeIsGrid) episodeGridState.scrollToItem(index) else episodeListState.scrollToItem(index)
    }

    // Back closes the series through the view model instead of using the default back behaviour.
    BackHandler { vm.closeSeries() }

    // Tell the view model which series is shown.
    LaunchedEffect(series.id) {
        // Keyed on the id, so it runs once per series shown, not on each recomposition or when an
        // equal entity object is passed again.
        vm.onSeriesFocused(series)
    }

    // Cached series-level TMDb metadata, used only when it belongs to this series.
    // selectedSeriesMeta can still hold another series' metadata, so the id check keeps that
    // series' TMDb data out of this title and menu.
    val metaCache = selectedSeriesMeta?.takeIf { it.seriesId == series.id }?.cache
    val info = seriesTitleInfo(series, metaCache, metadataMode.tmdbWins)
    // Clean name of the series' provider folder; null when the folder isn't in the rail.
    val groupForCleanTitle =
        series.categoryId?.let { cid -> railItems.firstOrNull { it.key == LiveKey.Folder(cid) } }
    // The folder's display label is parsed with ProviderTags, and only the parsed name is kept as
    // the category line for the browser and the series menu.
    val cleanCategoryTitle = groupForCleanTitle?.let { ProviderTags.parse(it.displayLabel(R.string.content_category_all_series)).name }

    // Example: seasons 0, 1 and 2 in ascending order sort to 0, 1, 2; the stable sortedBy { it ==
    // 0 } then moves 0 after the rest, because false sorts before true, giving 1, 2, 0. In
    // descending order the result is 2, 1, 0.
    val orderedSeasons = episodes.map { it.seasonNumber }.distinct().let { nums ->
        if (seriesOrder.seasonsDescending) nums.sortedDescending() else nums.sorted()
    }.let { list -> list.sortedBy { it == 0 } } // specials (season 0) always last
    // If the selected season has no episodes, the first ordered season is used. For example,
    // selected 3 with seasons 1, 2, 0 gives 1. With no episodes at all it is 1, and seasonEpisodes
    // is then empty.
    val effectiveSeason = if (selectedSeason in orderedSeasons) selectedSeason else orderedSeasons.firstOrNull() ?: 1
    // Episode order within the season comes only from seriesOrder.episodesDescending, which is the
    // flag the sort picker below changes.
    val seasonEpisodes = episodes.filter { it.seasonNumber == effectiveSeason }.let { eps ->
        if (seriesOrder.episodesDescending) eps.sortedByDescending { it.episodeNumber } else eps.sortedBy { it.episodeNumber }
    }
    // Watched episodes are hidden after sorting. Lists used as remember keys compare by content,
    // so a recomposition that produces an equal list reuses the cached result.
    val orderedEpisodes = remember(seasonEpisodes, hideWatched, completedEpisodeIds) {
        if (hideWatched) seasonEpisodes.filter { it.id !in completedEpisodeIds } else seasonEpisodes
    }

    // Once the episodes load, focus the last-played episode (scrolled into view),
    // or the first episode when none was played.
    LaunchedEffect(loading, seasonEpisodes.isNotEmpty(), restoreFocus) {
        // The keys restart this effect when loading ends, when the season first gets episodes, or
        // when a restore starts; this guard keeps the body to one real run.
        if (episodesInitialFocused) return@LaunchedEffect
        // A restore is handled by the restore effect below, so initial focus is only marked as
        // done here.
        if (restoreFocus) { episodesInitialFocused = true; return@LaunchedEffect }
        if (!loading && orderedEpisodes.isNotEmpty()) {
            episodesInitialFocused = true
            // Index in the visible list; it is -1 when nothing was played or when the played
            // episode is in another season or hidden as watched, and then the first card gets
            // focus.
            val lastPlayedIndex = lastPlayedEpisodeId?.let { lastId ->
                orderedEpisodes.indexOfFirst { it.id == lastId }
            } ?: -1
            delay(80) // let the episodes lay out first
            if (lastPlayedIndex < 0) {
                // runCatching absorbs the exception requestFocus throws when the requester is not
                // yet attached to a composed node.
                runCatching { episodeFirstEpFocus.requestFocus() }
                return@LaunchedEffect
            }
            // The list scrolls first so the played card's item is composed before its focus
            // requester is asked for focus.
            runCatching { scrollEpisodes(lastPlayedIndex) }
            delay(40) // let the scrolled layout register its focus targets, then focus the played card
            runCatching { selectedEpisodeFocus.requestFocus() }
        }
    }

    // In resume mode the user is asked before resuming; without it, startEpisode always resumes
    // from the saved position.
    val resumeMode by vm.resumeMode.collectAsStateWithLifecycle()
    val externalPlayerOn by vm.externalPlayerOn.collectAsStateWithLifecycle()
    // Skip the in-app fullscreen layout when an external player is on.
    val goFullscreen = remember(externalPlayerOn, onFullscreen) {
        { if (!externalPlayerOn) onFullscreen() }
    }
    // Scope tied to this composable's lifetime; startEpisode uses it for the suspend
    // start-position lookup.
    val scope = rememberCoroutineScope()
    // The channel-navigation settings come from the shared SettingsViewModel through Koin and are
    // passed straight to EpisodeBrowser.
    val settingsRepository: SettingsRepository = koinInject()
    val chNavEnabled by settingsRepository.chNavEnabled.collectAsStateWithLifecycle()
    val chNavUpSkip by settingsRepository.chNavUpSkip.collectAsStateWithLifecycle()
    val chNavDownSkip by settingsRepository.chNavDownSkip.collectAsStateWithLifecycle()
    // True while the episode pane has focus.
    var epPaneFocused by remember { mutableStateOf(false) }
    // Pending resume question holding the episode and its saved start position; while it is
    // non-null, ResumeDialog is shown at the end of this function.
    var resumePrompt by remember { mutableStateOf<Pair<EpisodeEntity, Long>?>(null) }
    // Starts an episode; depending on the resume mode it may first ask whether to resume.
    val startEpisode = remember(scope, vm, goFullscreen, resumeMode) { { ep: EpisodeEntity ->
        if (resumeMode != SettingsRepository.ResumeMode.ASK) vm.playEpisode(ep, resume = true, onPlayed = goFullscreen)
        else scope.launch {
            // episodeStartPosition suspends, which is why this branch launches in the remembered
            // scope.
            val startAt = vm.episodeStartPosition(ep)
            if (startAt > 0L) resumePrompt = ep to startAt
            else vm.playEpisode(ep, resume = false, onPlayed = goFullscreen)
        }
        // The if branch gives Unit and the else branch gives a Job, so this explicit Unit makes
        // the lambda's return type Unit.
        Unit
    } }

    // When restoring focus, scroll to and focus the last-played episode, then report back.
    LaunchedEffect(restoreFocus, orderedEpisodes.size) {
        // Keyed on the list size too, so a restore that starts before the episodes arrive runs
        // again once they do; onRestored runs at the end of every run with restoreFocus set,
        // whether or not a card was focused.
        if (!restoreFocus) return@LaunchedEffect
        // The index is -1 when the last-played episode is not in the visible list; then nothing is
        // scrolled or focused.
        val idx = lastPlayedEpisodeId?.let { id ->
            orderedEpisodes.indexOfFirst { it.id == id }
        } ?: -1
        if (idx >= 0) {
            runCatching { scrollEpisodes(idx) }
            delay(60) // let the scrolled items register before focusing
            runCatching { selectedEpisodeFocus.requestFocus() }
        }
        onRestored()
    }

    // Order or season changed: scroll back to the top (skipped on the first run).
    var episodeOrderInit by remember { mutableStateOf(false) }
    LaunchedEffect(seriesOrder, effectiveSeason) {
        // The first run happens on entering composition and is skipped so it cannot undo the
        // initial-focus scroll; later order or season changes send the active layout back to the
        // top.
        if (!episodeOrderInit) { episodeOrderInit = true; return@LaunchedEffect }
        runCatching { scrollEpisodes(0) }
    }
    // Scroll the season row to the active season.
    LaunchedEffect(effectiveSeason, orderedSeasons.size) {
        // With a single season the row is not scrolled; takeIf drops the -1 that indexOf returns
        // when the effective season is absent, which happens only when there are no episodes.
        if (orderedSeasons.size > 1) orderedSeasons.indexOf(effectiveSeason).takeIf { it >= 0 }?.let { runCatching { seasonRowState.scrollToItem(it) } }
    }

    // Next-up episode, falling back to the first episode in episode order.
    val nextUpEpisode: EpisodeEntity? = nextUpEpisodeId
        ?.let { id -> episodes.firstOrNull { it.id == id } }
        ?: episodes.minWithOrNull(EpisodeOrder.episodes)

    // Its playback progress, only while it is started, unfinished and not marked watched.
    val nextUpProgress = nextUpEpisode?.let { ep ->
        episodeProgressMap[ep.id]?.takeIf {
            // Example: position 600000 of duration 2400000 on an unwatched episode keeps the
            // entry, while a zero position, an unknown duration or a watched id gives null.
            it.positionMs > 0L && it.durationMs > 0L && ep.id !in completedEpisodeIds
        }
    }

    // Display name of an episode, from the provider data and cached TMDb metadata.
    val resources = LocalResources.current
    // Keyed on resources, so a configuration change that swaps resources rebuilds the label
    // function.
    val episodeDisplayName = remember(series, resources, metadataMode) { { ep: EpisodeEntity, cache: MetadataCacheEntity? ->
        episodeTitle(ep, cache, series, metadataMode.tmdbWins, resources)
    } }

    // Episode duration in seconds: the provider's value, else the duration captured
    // from playback; null when unknown.
    val continueTotalSecs = remember(episodeProgressMap) { { ep: EpisodeEntity ->
        ep.durationSecs?.takeIf { it > 0 }
            ?: episodeProgressMap[ep.id]?.durationMs?.takeIf { it > 0 }?.div(1000L)?.toInt()
    } }

    // Seconds left (at least 60) on an in-progress episode, or null when it is
    // done or not started.
    val secsLeftFor = remember(episodeProgressMap, completedEpisodeIds) { { ep: EpisodeEntity ->
        episodeProgressMap[ep.id]
            ?.takeIf { it.positionMs > 0L && it.durationMs > 0L && ep.id !in completedEpisodeIds }
            ?.let { ((it.durationMs - it.positionMs) / 1000L).toInt().coerceAtLeast(60) }
    } }

    // Any focus gained anywhere inside the view is reported to the caller through onChildFocused.
    BoxWithConstraints(modifier.fillMaxSize()
        .onFocusChanged { if (it.hasFocus) onChildFocused() }
    ) {
        // EpisodeBrowser handles all list, grid and focus layout; this function keeps only the
        // derived data, the focus requesters and the overlay flags that the callbacks set.
        EpisodeBrowser(
            info = info,
            categoryLabel = cleanCategoryTitle,
            series = series,
            vm = vm,
            scope = scope,
            selectedFocus = selectedEpisodeFocus,
            firstEpFocus = episodeFirstEpFocus,
            contextFocus = contextEpisodeFocus,
            onEpisodeClick = startEpisode,
            onEpisodeContext = { ep -> contextEpisodeId = ep.id; episodeMenuFor = ep },
            moreFocus = episodeMoreFocus,
            isFavorite = series.id in favoriteIds,
            seriesMenuOpen = seriesMenuOpen,
            onSeriesMenu = { seriesMenuOpen = true },
            seasons = orderedSeasons,
            effectiveSeason = effectiveSeason,
            seasonRowListState = seasonRowState,
            allEpisodes = episodes,
            sortFocus = episodeSortFocus,
            onSortClick = { showSorting = true },
            seriesOrder = seriesOrder,
            failure = failure,
            loading = loading,
            seasonEpisodes = orderedEpisodes,
            isEpisodeGrid = episodeIsGrid,
            epGridState = episodeGridState,
            epListState = episodeListState,
            lastPlayedEpisodeId = lastPlayedEpisodeId,
            selectedEpisode = selectedEpisode,
            episodeProgress = episodeProgressMap,
            completedEpisodeIds = completedEpisodeIds,
            episodeLabel = episodeDisplayName,
            episodeDuration = continueTotalSecs,
            episodeFallbackPosters = seasonEpisodeMeta,
            metadataMode = metadataMode,
            continueEpisode = nextUpEpisode,
            continueProgress = nextUpProgress,
            continueSecsLeft = secsLeftFor,
            paneFocused = epPaneFocused,
            onPaneFocusChanged = { epPaneFocused = it },
            chNavEnabled = chNavEnabled,
            chNavUpSkip = chNavUpSkip,
            chNavDownSkip = chNavDownSkip,
        )
    }

    // After the episode menu closes (and no details dialog is open), return focus to the
    // episode the menu was opened from.
    LaunchedEffect(episodeMenuFor) {
        // This also fires when the menu hands over to the details dialog, and that case is skipped
        // so focus stays with the dialog. A null contextEpisodeId means no menu was ever opened,
        // which covers first composition.
        if (episodeMenuFor != null || episodeDetailsFor != null || contextEpisodeId == null) return@LaunchedEffect
        // Waits one frame so the closed menu leaves composition before the card asks for focus.
        withFrameNanos { }
        runCatching { contextEpisodeFocus.requestFocus() }
    }
    // Same after the episode details dialog closes.
    LaunchedEffect(episodeDetailsFor) {
        // Skips first composition and the moment the dialog opens; only a close with a known
        // context episode brings focus back to its card.
        if (contextEpisodeId == null || episodeDetailsFor != null) return@LaunchedEffect
        withFrameNanos { }
        runCatching { contextEpisodeFocus.requestFocus() }
    }
    // Fetch downloaded subtitles linked to the episode the menu is open for.
    LaunchedEffect(episodeMenuFor?.id) {
        // Closing the menu resets the list to empty; a failed lookup also gives an empty list,
        // which disables the delete entry below.
        menuSubs = episodeMenuFor?.let { runCatching { vm.downloadedSubtitles(it) }.getOrNull() } ?: emptyList()
    }
    // Context menu for an episode; hidden while the subtitle-delete popup is open.
    val contextEpisode = episodeMenuFor
    if (contextEpisode != null && !showEpisodeDeleteSubs) {
        // The selected-episode metadata is used only when its id matches this episode, because the
        // flow holds one episode's cache at a time.
        val episodeCache = selectedEpisodeMeta?.takeIf { it.episodeId == contextEpisode.id }?.cache
        val contextWatched = contextEpisode.id in completedEpisodeIds
        // buildList runs during composition, so stringResource and remember are allowed inside it;
        // the entries are rebuilt on each recomposition while their callbacks stay remembered.
        val episodeMenuEntries = buildList {
            val playFromStartLabel = stringResource(R.string.content_play_from_start)
            // Each action clears episodeMenuFor, which closes the menu and triggers the
            // focus-return effect.
            val onPlayStart = remember(vm, contextEpisode, goFullscreen) { { vm.playEpisode(contextEpisode, resume = false, onPlayed = goFullscreen); episodeMenuFor = null } }
            add(MenuAction("play_start", playFromStartLabel, OwnTVIcon.PLAY, group = 0, onSelect = onPlayStart))
            val playExternalShort = stringResource(R.string.content_play_external_short)
            val onPlayExternal = remember(vm, contextEpisode) { { vm.playEpisodeExternal(contextEpisode); episodeMenuFor = null } }
            add(MenuAction("play_external", playExternalShort, OwnTVIcon.EXTERNAL, group = 0, onSelect = onPlayExternal))
            val markWatchedStr = stringResource(if (contextWatched) R.string.content_mark_unwatched else R.string.content_mark_watched)
            // Example: for a watched episode contextWatched is true, so the label reads mark
            // unwatched and the action calls setEpisodeWatched with false.
            val onToggleWatched = remember(contextWatched, vm, contextEpisode) { { vm.setEpisodeWatched(contextEpisode, !contextWatched); episodeMenuFor = null } }
            add(MenuAction("mark_watched", markWatchedStr, OwnTVIcon.CHECK, group = 1, onSelect = onToggleWatched))
            val episodeDetailsStr = stringResource(R.string.content_episode_details)
            val onEpisodeDetails = remember(metadataMode, episodeCache, contextEpisode) { {
                // Does nothing without enriched metadata for this episode, which is also when
                // disabledIds greys the entry out; moving from menu to dialog keeps
                // contextEpisodeId, so focus returns to the card after the dialog.
                if (metadataMode.enrich && episodeCache != null) {
                    episodeMenuFor = null
                    episodeDetailsFor = contextEpisode
                }
            } }
            add(MenuAction("tmdb_details", episodeDetailsStr, OwnTVIcon.INFO, group = 3, onSelect = onEpisodeDetails))
            if (metadataMode.enrich) {
                val refetchEpisodeStr = stringResource(R.string.content_refetch_tmdb)
                val onRefetchEpisode = remember(toast, refetchingMsg, vm, series, contextEpisode) { { toast.show(refetchingMsg); vm.refetchEpisodeMetadata(series, contextEpisode); episodeMenuFor = null } }
                add(MenuAction("refetch_tmdb", refetchEpisodeStr, OwnTVIcon.REFRESH, group = 3, onSelect = onRefetchEpisode))
            }
            val deleteSubsStr = stringResource(R.string.content_delete_subtitles)
            // Leaves the menu target set and only raises the popup flag, which hides the menu
            // through the condition above.
            add(MenuAction("delete_subtitles", deleteSubsStr, OwnTVIcon.SUBTITLE, group = 3,
                onSelect = {
                    if (menuSubs.isNotEmpty()) {
                        // The context episode stays set so the delete popup knows which
                        // episode it is for.
                        showEpisodeDeleteSubs = true
                    }
                }))
        }
        // Title: the numbered episode name; meta line: series and season.
        val episodeName = episodeDisplayName(contextEpisode, seasonEpisodeMeta[contextEpisode.id])
        // The name uses the season-wide seasonEpisodeMeta entry for this id, not the single
        // selected-episode cache checked above.
        val episodeAnchorTitle = stringResource(
            R.string.content_episode_numbered,
            localizedInteger(contextEpisode.episodeNumber, false),
            episodeName,
        )
        // Season 0 is labelled as specials, matching the ordering that puts it last.
        val episodeContextMeta = series.name + " \u00b7 " +
            if (contextEpisode.seasonNumber == 0) stringResource(R.string.content_season_specials)
            else stringResource(R.string.content_season, contextEpisode.seasonNumber)
        // The still is requested at TMDb's w300 image size for the small poster box.
        val episodeContextPoster = episodeStillUrl(seasonEpisodeMeta[contextEpisode.id], series, "w300")
        // Entries whose preconditions fail stay visible but disabled: details without enriched
        // episode metadata, and subtitle deletion with no linked files.
        VodOptionsMenu(
            title = episodeAnchorTitle,
            meta = episodeContextMeta,
            poster = episodeContextPoster,
            anchorLeft = 1290f,
            menuPosition = ContentMenu.EPISODE,
            actions = episodeMenuEntries,
            disabledIds = setOfNotNull(
                "tmdb_details".takeIf { !(metadataMode.enrich && episodeCache != null) },
                "delete_subtitles".takeIf { menuSubs.isEmpty() }),
            onDismiss = { episodeMenuFor = null },
            titleGapDp = 250.mpx,
            posterWidthDp = 112.mpx,
            posterHeightDp = 63.mpx,
            playLabel = "download",
        )
    }
    // Episode-order picker; the first option takes focus when it opens, and closing it
    // returns focus to the sort button.
    if (showSorting) {
        // A fresh requester is made for each opening, since this block leaves composition when the
        // picker closes.
        val pickFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { pickFocus.requestFocus() } }
        // The platform locale drives title-casing, so the first letter follows the current
        // language's casing rules.
        val strictLocale = Locale.current.platformLocale
        val options = listOf(
            stringResource(R.string.content_oldest_first),
            stringResource(R.string.content_newest_first),
        )
        // Index 0 sets ascending order (oldest first) and index 1 sets descending order (newest
        // first); onClick here leaves showSorting unchanged, and dismissing the picker sends focus
        // back to the sort button.
        GuideMenuHost(anchorLeft = 1380f, anchorTop = 330.mpx, menuMaxHeight = 480.mpx, onDismiss = { showSorting = false; runCatching { episodeSortFocus.requestFocus() } }) {
            options.forEachIndexed { index, label ->
                DropdownMenuItem(
                    modifier = if (index == 0) Modifier.focusRequester(pickFocus) else Modifier,
                    text = { M3Text(label.replaceFirstChar { it.titlecase(strictLocale) }) },
                    onClick = { vm.setSeriesOrder(seriesOrder.copy(episodesDescending = index == 1)) },
                )
            }
        }
    }

    // Options menu for the series itself.
    if (seriesMenuOpen) {
        // The trailer key counts only with enrichment on and metadata for this series; null
        // disables the trailer entry.
        val trailerKey = if (metadataMode.enrich && metaCache != null) metaCache.trailerKey else null
        // produceState starts at false and fills in the history lookup from a coroutine,
        // restarting for each series id.
        val alreadyWatchedSeries by produceState(initialValue = false, series.id) { value = vm.isInHistory(series) }
        val closeSeriesMenu: () -> Unit = { seriesMenuOpen = false }
        val seriesMenuEntries = buildList {
            val playTrailerStr = stringResource(R.string.content_play_trailer)
            add(MenuAction("play_trailer", playTrailerStr, OwnTVIcon.PLAY_CIRCLE, group = 0, onSelect = {
                if (trailerKey != null) {
                    closeSeriesMenu()
                    trailerVideoKey = trailerKey
                }
            }))
            // The label follows current favourite membership; toggling also closes the menu.
            val favoriteStr = stringResource(if (series.id in favoriteIds) R.string.content_remove_favourite else R.string.content_add_favourite)
            val onToggleFavorite = remember(vm, series) { { vm.toggleFavorite(series); closeSeriesMenu() } }
            add(MenuAction("favourite", favoriteStr, OwnTVIcon.FAVORITE, group = 1, onSelect = onToggleFavorite))
            val seriesDetailsStr = stringResource(R.string.content_series_details)
            // Opening the details closes the menu first; the focus hand-off then waits for the
            // details screen to close as well.
            add(MenuAction("tmdb_details", seriesDetailsStr, OwnTVIcon.INFO, group = 3, onSelect = {
                if (metaCache != null) {
                    closeSeriesMenu()
                    showSeriesDetails = true
                }
            }))
            // The refetch and set-name entries exist only in enrich mode.
            if (metadataMode.enrich) {
                val refetchTmdbStr = stringResource(R.string.content_refetch_tmdb)
                val onRefetchSeries = remember(toast, refetchingMsg, vm, series) { {
                    closeSeriesMenu()
                    toast.show(refetchingMsg)
                    vm.refetchSeriesMetadata(series)
                } }
                add(MenuAction("refetch_tmdb", refetchTmdbStr, OwnTVIcon.REFRESH, group = 3, onSelect = onRefetchSeries))
                val setTmdbNameStr = stringResource(R.string.content_set_tmdb_name)
                add(MenuAction("set_tmdb_name", setTmdbNameStr, OwnTVIcon.PENCIL, group = 3, onSelect = {
                    closeSeriesMenu()
                    showSetTmdbName = true
                }))
            }
        }
        // Meta line: "year · category", or null when both are missing.
        val seriesMenuTitle = series.name
        // Example: year 2019 and category Drama give "2019 · Drama"; with neither, the empty
        // string becomes null.
        val seriesMenuMeta = listOfNotNull(
            info.year?.toString(),
            cleanCategoryTitle,
        ).joinToString(" · ").takeIf { it.isNotBlank() }
        val seriesMenuPoster = info.posterUrl
        val disabledSeriesMenuIds = setOfNotNull(
            "play_trailer".takeIf { trailerKey == null },
            "remove_history".takeIf { !alreadyWatchedSeries },
            "tmdb_details".takeIf { !(metadataMode.enrich && metaCache != null) },
        )
        VodOptionsMenu(
            title = seriesMenuTitle,
            meta = seriesMenuMeta,
            poster = seriesMenuPoster,
            anchorLeft = 1300f,
            menuPosition = ContentMenu.SERIES,
            actions = seriesMenuEntries,
            disabledIds = disabledSeriesMenuIds,
            onDismiss = closeSeriesMenu,
        )
    }

    // Focus hand-off out of the series menu flow: once the menu and everything opened
    // from it are closed, focus returns to the "more" button.
    LaunchedEffect(seriesMenuOpen, trailerVideoKey, showSeriesDetails, showSetTmdbName) {
        // Example: the menu opens, so the flow flag is set; the trailer is picked, which clears
        // the menu flag but sets trailerVideoKey, so nothing happens until the trailer closes, and
        // then focus goes to the more button.
        if (seriesMenuOpen) {
            seriesMenuFlowOpen = true
        } else if (trailerVideoKey == null && !showSeriesDetails && !showSetTmdbName && seriesMenuFlowOpen) {
            seriesMenuFlowOpen = false
            withFrameNanos { }
            runCatching { episodeMoreFocus.requestFocus() }
        }
    }

    // TMDb series details.
    if (showSeriesDetails) {
        // Built from the same series metaCache that gated the details entry.
        val seriesMediaDetails = buildSeriesDetails(series, metaCache, metadataMode.tmdbWins)
        MediaDetailsScreen(details = seriesMediaDetails, onDismiss = { showSeriesDetails = false })
    }

    // Set the TMDb lookup name/year for this series, prefilled by the view model.
    if (showSetTmdbName) {
        // Stays null until the suspend prefill lookup finishes, so the dialog appears only once
        // its values are known; it is remembered per series id.
        val tmdbPrefill = remember(series.id) { mutableStateOf<SeriesViewModel.TmdbNamePrefill?>(null) }
        LaunchedEffect(series.id) { tmdbPrefill.value = vm.seriesTmdbNamePrefill(series) }
        // Confirm refetches with the typed title and year. Reset first clears the stored lookup
        // through the view model and then refetches without an override. canReset offers reset
        // only when an override exists.
        tmdbPrefill.value?.let { prefill ->
            SetTmdbNameDialog(
                title = prefill.title,
                year = prefill.year,
                canReset = prefill.hasOverride,
                onConfirm = { t, y ->
                    toast.show(researchingMsg)
                    vm.refetchSeriesMetadata(series, title = t, year = y)
                    showSetTmdbName = false
                },
                onReset = {
                    toast.show(researchingMsg)
                    vm.resetSeriesTmdbLookup(series)
                    showSetTmdbName = false
                    vm.refetchSeriesMetadata(series)
                },
                onDismiss = { showSetTmdbName = false },
            )
        }
    }

    // Series trailer player.
    trailerVideoKey?.let { key ->
        TrailerPlayerScreen(videoId = key, title = series.name, onDismiss = { trailerVideoKey = null })
    }

    // Downloaded-subtitle chooser for the context episode.
    if (showEpisodeDeleteSubs) {
        // The popup reads its episode from episodeMenuFor, which the delete entry left set.
        val ep = episodeMenuFor
        if (ep != null && menuSubs.isNotEmpty()) {
            val episodeDialogTitle = stringResource(
                R.string.content_season_episode_title,
                ep.seasonNumber,
                ep.episodeNumber,
                episodeDisplayTitle(ep),
            )
            // Each delete removes the file by cache id and drops it from the local list. Example:
            // with two files, deleting one keeps the popup open; deleting the last closes both
            // popup and menu.
            SubtitleDeletePopup(
                dialogTitle = episodeDialogTitle,
                subs = menuSubs,
                onDelete = { sub ->
                    vm.deleteSubtitle(sub.cacheId)
                    menuSubs = menuSubs.filterNot { it.cacheId == sub.cacheId }
                    if (menuSubs.isEmpty()) { showEpisodeDeleteSubs = false; episodeMenuFor = null }
                },
                onDismiss = { showEpisodeDeleteSubs = false; episodeMenuFor = null },
            )
        } else {
            // This state write during composition closes the popup on the next recomposition when
            // the menu target or its file list is gone.
            showEpisodeDeleteSubs = false // nothing to delete
        }
    }

    // TMDb details dialog for the episode whose context menu was used.
    episodeDetailsFor?.let { detailsEpisode ->
        val detailsCache = selectedEpisodeMeta?.takeIf { it.episodeId == detailsEpisode.id }?.cache
        // Uses the selected-episode cache matched by id, the same source that gated the details
        // entry.
        val episodeMediaDetails = buildEpisodeDetails(detailsEpisode, detailsCache, metadataMode.tmdbWins)
        MediaDetailsScreen(details = episodeMediaDetails, onDismiss = { episodeDetailsFor = null })
    }

    // Resume plays at the prompted position and start over plays with resume off; dismissing only
    // clears the prompt without playing.
    resumePrompt?.let { (ep, position) ->
        ResumeDialog(
            position = position,
            onResume = {
                vm.playEpisode(ep, resumeAt = position, onPlayed = goFullscreen)
                resumePrompt = null
            },
            onStartOver = {
                vm.playEpisode(ep, resume = false, onPlayed = goFullscreen)
                resumePrompt = null
            },
            onDismiss = { resumePrompt = null },
        )
    }

    // Hosts the toast state that the refetch and TMDb-name actions show messages through.
    InAppToast(toast)
}

/*
 * Wraps the Compose State and MutableState holders of the series episode view in small read and
 * write functions, so a caller passes the holder and gets or sets its current value in one call. A
 * read inside a composition also subscribes the caller to later changes, and each write replaces
 * the value outright, which recomposes those readers. Playback starts through startEpisode, which
 * launches playOrPromptResume on the caller's scope, and through goFullscreen, which checks the
 * external player flag before calling the fullscreen callback. Episode titles come from cached
 * metadata, the cleaned provider name or a numbered label, in that order of choice.
 */
// State readers and writers used by the episode view, plus scrolling, playback start and
// title resolution helpers.

internal fun readEpisodes(episodes: State<List<EpisodeEntity>>): List<EpisodeEntity> = episodes.value

private fun readLoading(loading: State<Boolean>): Boolean = loading.value

private fun readEpisodesFailure(episodesFailure: State<String?>): String? = episodesFailure.value

private fun readFavoriteIds(favoriteIds: State<Set<Long>>): Set<Long> = favoriteIds.value

/**
 * The map is keyed by a Long id, and this read returns the map as held, with no copy made here.
 */
private fun readDownloads(downloads: State<Map<Long, DownloadEntity>>): Map<Long, DownloadEntity> = downloads.value

private fun readSelectedSeason(selectedSeason: State<Int>): Int = selectedSeason.value

private fun readLastPlayedId(lastPlayedId: State<Long?>): Long? = lastPlayedId.value

private fun readSelectedEpisode(selectedEpisode: State<EpisodeEntity?>): EpisodeEntity? = selectedEpisode.value

private fun readSelectedEpisodeMeta(selectedEpisodeMeta: State<SeriesViewModel.EpisodeMeta?>): SeriesViewModel.EpisodeMeta? =
    selectedEpisodeMeta.value

private fun readSelectedSeriesMeta(selectedSeriesMeta: State<SeriesViewModel.SeriesMeta?>): SeriesViewModel.SeriesMeta? =
    selectedSeriesMeta.value

private fun readRailItems(railItems: State<List<LiveRailItem>>): List<LiveRailItem> = railItems.value

internal fun readMetadataMode(metadataMode: State<MetadataMode>): MetadataMode = metadataMode.value

internal fun readEpisodeProgress(episodeProgress: State<Map<Long, PlaybackProgressEntity>>): Map<Long, PlaybackProgressEntity> =
    episodeProgress.value

/**
 * Internal, so other files in the module can read which ids count as completed without the holder
 * being recreated.
 */
internal fun readCompletedIds(completedIds: State<Set<Long>>): Set<Long> = completedIds.value

private fun readHideWatched(hideWatched: State<Boolean>): Boolean = hideWatched.value

private fun readSeriesOrder(seriesOrder: State<SeriesViewModel.SeriesOrder>): SeriesViewModel.SeriesOrder = seriesOrder.value

private fun readNextUpId(nextUpId: State<Long?>): Long? = nextUpId.value

private fun readEpisodeViewMode(episodeViewMode: State<SettingsRepository.VodViewMode>): SettingsRepository.VodViewMode =
    episodeViewMode.value

internal fun readSeasonMeta(seasonMeta: State<Map<Long, MetadataCacheEntity>>): Map<Long, MetadataCacheEntity> = seasonMeta.value

private fun readInitialFocused(initialFocused: MutableState<Boolean>): Boolean = initialFocused.value

/**
 * Writers take the MutableState itself, so the caller's remembered holder is changed and every
 * reader of it sees the new value.
 */
private fun writeInitialFocused(initialFocused: MutableState<Boolean>, value: Boolean) {
    initialFocused.value = value
}

private fun readContextEpisode(contextEpisode: MutableState<EpisodeEntity?>): EpisodeEntity? = contextEpisode.value

/**
 * Passing null clears the held episode, and readContextEpisode then returns null.
 */
internal fun writeContextEpisode(contextEpisode: MutableState<EpisodeEntity?>, entity: EpisodeEntity?) {
    contextEpisode.value = entity
}

private fun readDetailsEpisode(detailsEpisode: MutableState<EpisodeEntity?>): EpisodeEntity? = detailsEpisode.value

private fun writeDetailsEpisode(detailsEpisode: MutableState<EpisodeEntity?>, entity: EpisodeEntity?) {
    detailsEpisode.value = entity
}

private fun readContextEpisodeSubs(contextEpisodeSubs: MutableState<List<LinkedSubtitle>>): List<LinkedSubtitle> =
    contextEpisodeSubs.value

/**
 * Replaces the whole list in one assignment; the old list is not merged with the new one.
 */
private fun writeContextEpisodeSubs(contextEpisodeSubs: MutableState<List<LinkedSubtitle>>, list: List<LinkedSubtitle>) {
    contextEpisodeSubs.value = list
}

private fun readShowEpisodeDeleteSubs(showEpisodeDeleteSubs: MutableState<Boolean>): Boolean = showEpisodeDeleteSubs.value

private fun writeShowEpisodeDeleteSubs(showEpisodeDeleteSubs: MutableState<Boolean>, value: Boolean) {
    showEpisodeDeleteSubs.value = value
}

private fun readShowSorting(showSorting: MutableState<Boolean>): Boolean = showSorting.value

private fun writeShowSorting(showSorting: MutableState<Boolean>, value: Boolean) {
    showSorting.value = value
}

private fun readSeriesMenuOpen(seriesMenuOpen: MutableState<Boolean>): Boolean = seriesMenuOpen.value

private fun writeSeriesMenuOpen(seriesMenuOpen: MutableState<Boolean>, value: Boolean) {
    seriesMenuOpen.value = value
}

private fun readSeriesFlowOpen(seriesFlowOpen: MutableState<Boolean>): Boolean = seriesFlowOpen.value

private fun writeSeriesFlowOpen(seriesFlowOpen: MutableState<Boolean>, value: Boolean) {
    seriesFlowOpen.value = value
}

private fun readTrailerVideoKey(trailerVideoKey: MutableState<String?>): String? = trailerVideoKey.value

private fun writeTrailerVideoKey(trailerVideoKey: MutableState<String?>, value: String?) {
    trailerVideoKey.value = value
}

private fun readShowSeriesDetails(showSeriesDetails: MutableState<Boolean>): Boolean = showSeriesDetails.value

private fun writeShowSeriesDetails(showSeriesDetails: MutableState<Boolean>, value: Boolean) {
    showSeriesDetails.value = value
}

private fun readSetTmdbName(setTmdbName: MutableState<Boolean>): Boolean = setTmdbName.value

private fun writeSetTmdbName(setTmdbName: MutableState<Boolean>, value: Boolean) {
    setTmdbName.value = value
}

private fun readContextEpisodeId(contextEpisodeId: MutableState<Long?>): Long? = contextEpisodeId.value

/**
 * Internal like writeContextEpisode; a null value clears the stored id.
 */
internal fun writeContextEpisodeId(contextEpisodeId: MutableState<Long?>, value: Long?) {
    contextEpisodeId.value = value
}

// Scrolls whichever episode layout is active to the given index.
internal suspend fun scrollEpisodes(
    isEpisodeGrid: Boolean,
    epGridState: LazyGridState,
    epListState: LazyListState,
    index: Int,
) {
    // The flag must match the layout actually on screen, otherwise only the hidden state moves and
    // the visible list stays where it was.
    if (isEpisodeGrid) {
        // scrollToItem jumps without animation and suspends, so this function must run from a
        // coroutine.
        epGridState.scrollToItem(index)
        // Returning here keeps the list state untouched when the grid is active.
        return
    }
    epListState.scrollToItem(index)
}

internal fun readResumeMode(resumeMode: State<SettingsRepository.ResumeMode>): SettingsRepository.ResumeMode = resumeMode.value

private fun readExternalPlayerOn(externalPlayerOn: State<Boolean>): Boolean = externalPlayerOn.value

// Going fullscreen is skipped while an external player handles playback.
private fun goFullscreen(onFullscreen: () -> Unit, externalPlayerOn: State<Boolean>) {
    // The flag is read on every call, so toggling the external player setting changes the next
    // call's outcome. While it is on, onFullscreen is never invoked.
    if (!readExternalPlayerOn(externalPlayerOn)) {
        onFullscreen()
    }
}

private fun readChNavEnabled(chNavEnabled: State<Boolean>): Boolean = chNavEnabled.value

private fun readChNavUpSkip(chNavUpSkip: State<Int>): Int = chNavUpSkip.value

private fun readChNavDownSkip(chNavDownSkip: State<Int>): Int = chNavDownSkip.value

private fun readEpPaneFocused(epPaneFocused: MutableState<Boolean>): Boolean = epPaneFocused.value

private fun writeEpPaneFocused(epPaneFocused: MutableState<Boolean>, value: Boolean) {
    epPaneFocused.value = value
}

private fun readResumePrompt(resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>): Pair<EpisodeEntity, Long>? =
    resumePrompt.value

/**
 * A non-null pair stores the episode together with its Long value, and null clears the prompt.
 */
internal fun writeResumePrompt(resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>, pair: Pair<EpisodeEntity, Long>?) {
    resumePrompt.value = pair
}

private fun readOrderSeen(orderSeen: MutableState<Boolean>): Boolean = orderSeen.value

private fun writeOrderSeen(orderSeen: MutableState<Boolean>, value: Boolean) {
    orderSeen.value = value
}

// Picks the TMDB or the provider's own episode title depending on the metadata mode, falling back
// to the numbered episode label when neither is available.
private fun episodeTitle(
    ep: EpisodeEntity,
    meta: MetadataCacheEntity?,
    series: SeriesEntity,
    tmdbWins: Boolean,
    resources: Resources,
): String {
    // Blank cached titles count as missing, so an empty string in the cache cannot beat the
    // provider's name.
    val tmdb = meta?.title?.takeIf { it.isNotBlank() }
    // clean may yield null, which the choice below treats the same as a missing TMDB title.
    val own = EpisodeTitles.clean(ep.name, series.name)
    // With tmdbWins true, a cached "Pilot" beats the cleaned name and the cleaned name is used
    // only when the cache has none. With tmdbWins false, the cleaned name comes first and the
    // cached title fills in only when the cleaned name is null.
    val chosen = if (tmdbWins) tmdb ?: own else own ?: tmdb
    // Reached only when both sources are null; for episodeNumber 3 the player_episode_number
    // string is formatted with 3.
    return chosen ?: resources.getString(R.string.player_episode_number, ep.episodeNumber)
}

/*
 * Draws and drives the episode section of the series screen. The grid and list renderers show the
 * same visible episodes with their progress and watched state. Each item gets its modifier from an
 * epModifierFor callback, which is where episodeItemModifier attaches focus requesters and the
 * Menu-key handler. Pressing Menu stores the episode in contextEpisodeId and contextEpisode. Each
 * context-menu action clears contextEpisode before it calls into SeriesViewModel. jumpToEpisode
 * and currentEpisodeIndex let a caller move the context highlight by index, and they use whichever
 * lazy state matches the active layout.
 */
// ── Helpers ────────────────────────────────────────────────────────────────────

// Scales a 1920-wide design pixel value to the actual screen width.
private fun screenDp(screenW: Float, px: Int): Dp = (screenW * (px / 1920f)).dp

// Each episode item can carry up to three focus requesters:
//   selFocus         — on the last-played episode
//   firstEpFocus     — on the first item (index 0)
//   epContextFocus   — on the episode whose id is held in contextEpisodeId
private fun episodeItemModifier(
    ep: EpisodeEntity,
    index: Int,
    lastPlayedId: State<Long?>,
    contextEpisodeId: MutableState<Long?>,
    selFocus: FocusRequester,
    firstEpFocus: FocusRequester,
    epContextFocus: FocusRequester,
    vm: SeriesViewModel,
    contextEpisode: MutableState<EpisodeEntity?>,
): Modifier = Modifier
    .then(if (ep.id == lastPlayedId.value) Modifier.focusRequester(selFocus) else Modifier)
    .then(if (index == 0) Modifier.focusRequester(firstEpFocus) else Modifier)
    .then(if (ep.id == contextEpisodeId.value) Modifier.focusRequester(epContextFocus) else Modifier)
    .onFocusChanged { if (it.isFocused) vm.onEpisodeFocused(ep) }
    .onPreviewKeyEvent { ev ->
        if (ev.type == KeyEventType.KeyDown && ev.key == Key.Menu) {
            // On KeyDown of Menu, both the id and the entity are recorded, and returning true
            // consumes the event so no other handler sees it. The id decides which item carries
            // epContextFocus on the next composition, and the entity is what the context-menu
            // actions operate on.
            contextEpisodeId.value = ep.id
            contextEpisode.value = ep
            true
        } else false
    }

// Index of the selected episode in the visible list (-1 if it isn't there); without a
// selection, the first visible item of the active grid or list.
private fun currentEpisodeIndex(
    visibleEpisodes: List<EpisodeEntity>,
    isEpisodeGrid: Boolean,
    epGridState: LazyGridState,
    epListState: LazyListState,
    selectedEpisode: State<EpisodeEntity?>,
): Int {
    val sel = selectedEpisode.value
    // With a selection the scroll position is ignored, and indexOfFirst yields -1 when the
    // selected episode is not among visibleEpisodes, for example after filtering, so callers get
    // -1 rather than a fallback.
    if (sel != null) return visibleEpisodes.indexOfFirst { it.id == sel.id }
    // Without a selection it falls back to the lazy state of whichever layout is showing, because
    // the other state is not being scrolled.
    return if (isEpisodeGrid) epGridState.firstVisibleItemIndex else epListState.firstVisibleItemIndex
}

// Moves the context highlight to the episode at idx, scrolls it into view and focuses it.
private fun jumpToEpisode(
    idx: Int,
    visibleEpisodes: List<EpisodeEntity>,
    vm: SeriesViewModel,
    scope: CoroutineScope,
    contextEpisodeId: MutableState<Long?>,
    isEpisodeGrid: Boolean,
    epGridState: LazyGridState,
    epListState: LazyListState,
    epContextFocus: FocusRequester,
) {
    // Any idx outside the list, including -1 from currentEpisodeIndex or one past the end, makes
    // getOrNull return null and the jump does nothing.
    val jump = visibleEpisodes.getOrNull(idx) ?: return
    // This is set before the coroutine starts so that recomposition attaches epContextFocus to the
    // target item.
    contextEpisodeId.value = jump.id
    vm.onEpisodeFocused(jump)
    scope.launch {
        // Scrolling comes first because the lazy layout only composes items near the viewport.
        // Requesting focus afterwards means the target item is composed and carries
        // epContextFocus.
        if (isEpisodeGrid) epGridState.scrollToItem(idx) else epListState.scrollToItem(idx)
        epContextFocus.requestFocus()
    }
}

// ── Episode grid ───────────────────────────────────────────────────────────────

@Composable
private fun episodeGridContent(
    visibleEpisodes: List<EpisodeEntity>,
    series: SeriesEntity,
    screenW: Float,
    epName: (EpisodeEntity, Int) -> String,
    seasonMeta: State<Map<Int, SeasonMetaItem>?>,
    completedIds: State<Set<Long>>,
    episodeProgress: State<Map<Long, Float>>,
    durationSecs: (EpisodeEntity) -> Long,
    secondsLeft: (EpisodeEntity) -> Long,
    tileW: Float,
    columns: Int,
    openMenu: (EpisodeEntity) -> Unit,
    epArea: Modifier,
    epGridState: LazyGridState,
    epModifierFor: (Int, EpisodeEntity) -> Modifier,
    startEpisode: (EpisodeEntity) -> Unit,
) {
    // Horizontal padding is scaled from 1920-wide design pixels, while vertical padding uses mpx.
    // On a 1280-wide screen the start padding of 84 becomes 1280 * 84 / 1920 = 56 dp.
    val pad = PaddingValues(start = screenDp(screenW, 84), end = screenDp(screenW, 52),
        top = 24.mpx, bottom = 40.mpx)
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = epArea,
        state = epGridState,
        contentPadding = pad,
        verticalArrangement = Arrangement.spacedBy(33.mpx),
        horizontalArrangement = Arrangement.spacedBy(26.mpx),
    ) {
        // Items are keyed by episode id, so item state and focus follow an episode when the list
        // changes. The lazy grid requires these keys to be unique.
        itemsIndexed(visibleEpisodes, key = { _, ep -> ep.id }) { index, ep ->
            val meta = seasonMeta.value?.get(ep.episodeNumber)
            val completed = completedIds.value
            val progressMap = episodeProgress.value
            // The bar is full for completed episodes, and otherwise uses the stored fraction, with
            // a null value read as 0. Failing both, it uses secondsLeft over durationSecs clamped
            // to 0..1, so 300 of 1200 seconds gives 0.25. A zero or negative duration gives 0 and
            // avoids dividing by zero.
            val progressFrac = when {
                ep.id in completed -> 1f
                ep.id in progressMap -> progressMap[ep.id] ?: 0f
                else -> {
                    val dur = durationSecs(ep)
                    if (dur > 0) (secondsLeft(ep) / dur.toFloat()).coerceIn(0f, 1f) else 0f
                }
            }
            EpisodeMediaCard(
                imageUrl = meta?.stillUrl,
                episodeNumber = ep.episodeNumber,
                title = epName(ep, index),
                subtitle = episodeLine(rememberAirDateLabel(ep, null), durationSecs(ep).takeIf { it > 0 }?.toInt(), null, ep.id in completed),
                width = tileW.dp,
                progress = progressFrac,
                isWatched = ep.id in completed,
                modifier = epModifierFor(index, ep),
                onClick = { startEpisode(ep) },
                onLongClick = { openMenu(ep) },
            )
        }
    }
}

// ── Episode list ─────────────────────────────────────────────────────────────

@Composable
private fun episodeListContent(
    visibleEpisodes: List<EpisodeEntity>,
    series: SeriesEntity,
    screenW: Float,
    epName: (EpisodeEntity, Int) -> String,
    seasonMeta: State<Map<Int, SeasonMetaItem>?>,
    completedIds: State<Set<Long>>,
    episodeProgress: State<Map<Long, Float>>,
    durationSecs: (EpisodeEntity) -> Long,
    metadataMode: State<MetadataMode>,
    openMenu: (EpisodeEntity) -> Unit,
    epArea: Modifier,
    epListState: LazyListState,
    epModifierFor: (Int, EpisodeEntity) -> Modifier,
    startEpisode: (EpisodeEntity) -> Unit,
) {
    // The list uses its own scaled side padding and tighter vertical spacing than the grid. On a
    // 1920-wide screen the start padding of 68 stays 68 dp.
    val pad = PaddingValues(start = screenDp(screenW, 68), end = screenDp(screenW, 62),
        top = 20.mpx, bottom = 40.mpx)
    LazyColumn(
        modifier = epArea,
        state = epListState,
        contentPadding = pad,
        verticalArrangement = Arrangement.spacedBy(12.mpx),
    ) {
        itemsIndexed(visibleEpisodes, key = { _, ep -> ep.id }) { index, ep ->
            val meta = seasonMeta.value?.get(ep.episodeNumber)
            val completed = completedIds.value
            val progressMap = episodeProgress.value
            // Unlike the grid, the row has no duration-based fallback, so an episode that is
            // neither completed nor in episodeProgress shows 0. It only loads a still image when
            // metadataMode has enrich set.
            EpisodeListRow(
                episodeNumber = ep.episodeNumber,
                title = epName(ep, index),
                subtitle = episodeLine(rememberAirDateLabel(ep, null), durationSecs(ep).takeIf { it > 0 }?.toInt(), null, ep.id in completed),
                isWatched = ep.id in completed,
                progress = when {
                    ep.id in completed -> 1f
                    ep.id in progressMap -> progressMap[ep.id] ?: 0f
                    else -> 0f
                },
                imageUrl = if (metadataMode.value.enrich) meta?.stillUrl else null,
                modifier = epModifierFor(index, ep),
                onClick = { startEpisode(ep) },
                onLongClick = { openMenu(ep) },
            )
        }
    }
}

// ── Context menu actions ───────────────────────────────────────────────────────

private fun playEpisodeFullscreen(
    ep: EpisodeEntity,
    vm: SeriesViewModel,
    contextEpisode: MutableState<EpisodeEntity?>,
    goFullscreen: () -> Unit,
) { contextEpisode.value = null; vm.playEpisode(ep, 0L); goFullscreen() }

/**
 * Closing the menu before handing the episode to external playback keeps the menu from staying
 * open behind the other player.
 */
private fun playEpisodeExternally(
    ep: EpisodeEntity,
    vm: SeriesViewModel,
    contextEpisode: MutableState<EpisodeEntity?>,
) { contextEpisode.value = null; vm.playEpisodeExternal(ep) }

/**
 * The watched argument is the episode's current state and the call flips it. true marks it
 * unwatched and false marks it watched.
 */
private fun toggleEpisodeWatched(
    ep: EpisodeEntity,
    watched: Boolean,
    vm: SeriesViewModel,
    contextEpisode: MutableState<EpisodeEntity?>,
) {
    contextEpisode.value = null
    if (watched) vm.markEpisodeUnwatched(ep) else vm.markEpisodeWatched(ep)
}

private fun openEpisodeDetails(
    ep: EpisodeEntity,
    episodeCache: MetadataCacheEntity?,
    metadataMode: MetadataMode,
    contextEpisode: MutableState<EpisodeEntity?>,
    detailsEpisode: MutableState<EpisodeEntity?>,
) {
    // Details open only when enrichment is on and a cache row exists for this episode. Otherwise
    // nothing changes, and the context menu stays open because contextEpisode is not cleared.
    if (metadataMode.enrich && episodeCache != null) {
        contextEpisode.value = null
        detailsEpisode.value = ep
    }
}

/**
 * The toast is shown before the view-model call, so the user gets feedback as soon as the request
 * is made, and the menu is closed first.
 */
private fun refetchEpisodeMeta(
    ep: EpisodeEntity,
    vm: SeriesViewModel,
    toast: InAppToastState,
    refetchingTmdbMessage: String,
    series: SeriesEntity,
    contextEpisode: MutableState<EpisodeEntity?>,
) { contextEpisode.value = null; toast.show(refetchingTmdbMessage); vm.refetchEpisodeMeta(series, ep) }

/*
 * Renders the visual pieces of the series episodes panel: a cropped right-anchored backdrop with
 * fades and washes, episode thumbnails with a placeholder icon, and a one-line episode caption.
 * The still-URL helper picks an image source in a fixed fallback order. The thumbnail composable
 * shows an icon whenever that URL is null or blank.
 */
/**
 * Backdrop of the episodes panel: a 2:1 image cropped and pinned to the right, with dissolved
 * edges, a left veil and a wash gradient towards the right.
 */
@Composable
private fun EpisodesBackdrop(url: String?, modifier: Modifier = Modifier) {
    val wash = StageColors.wash
    // The width is 0.7291667 of the parent and the 2:1 ratio makes the height half that width, so
    // a 1920-wide parent gives a 1400 by 700 box.
    Box(
        modifier.fillMaxWidth(0.7291667f).aspectRatio(2.0f).dissolveEdges(0.34f, 0.38f),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no usable URL, only the two wash layers are drawn over the transparent box.
        if (!url.isNullOrBlank()) {
            // Bias 1 pins the crop to the right edge, and -0.4 keeps it a little above vertical
            // centre.
            AsyncImage(url, null, Modifier.fillMaxSize(), alignment = BiasAlignment(1f, -0.4f), contentScale = ContentScale.Crop)
        }
        // Left veil: opacity 0.8 → 0.3 → 0 across the width.
        Box(Modifier.fillMaxSize().backdropLeftWash(
            0.0f to 0.8f,
            0.34f to 0.3f,
            0.6f to 0.0f,
            1.0f to 0.0f,
        ))
        // Drawn last, so it sits above the image and left veil: fully transparent up to 60% of the
        // width, then rising to 0.9 alpha by 97% and holding there.
        Box(Modifier.fillMaxSize().gradientWash(
            true,
            0.0f to wash.copy(alpha = 0f),
            0.60f to wash.copy(alpha = 0f),
            0.97f to wash.copy(alpha = 0.9f),
            1.0f to wash.copy(alpha = 0.9f),
        ))
    }
}

// Episode image: the metadata backdrop, else the series' backdrop, then its poster.
private fun episodeStillUrl(meta: MetadataCacheEntity?, series: SeriesEntity, size: String): String? =
    MetadataImages.backdrop(meta?.backdropPath, size) ?: series.backdropUrl?.takeIf { it.isNotBlank() }
        ?: series.posterUrl?.takeIf { it.isNotBlank() }

@Composable
private fun EpisodeStill(url: String?, filter: ColorFilter?) {
    // The faint ink tint shows behind the image while it loads and behind the fallback icon.
    Box(Modifier.fillMaxSize().background(StageColors.ink.copy(alpha = 0.06f)), contentAlignment = Alignment.Center) {
        if (!url.isNullOrBlank()) {
            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, colorFilter = filter)
        } else {
            OwnTVIcon(OwnTVIcon.SERIES, StageColors.dim, Modifier.size(40.mpx))
        }
    }
}

@Composable
private fun episodeLine(aired: String?, durationSecs: Int?, secondsLeft: Int?, watched: Boolean): String =
    listOfNotNull(
        aired,
        durationSecs?.vodRuntime(),
        secondsLeft?.let { stringResource(R.string.home_time_left, it.vodRuntime()) },
        if (watched) stringResource(R.string.content_episode_watched) else null,
    ).joinToString(" · ")

/*
 * Restores keyboard focus onto a remembered or selected series in the paged series pane, which can
 * be shown as a list or a grid. It also provides small accessors for pane state.
 * seriesGridFocusTitles resolves a target id, scrolls to its position through
 * seriesGridScrollToIndex, and then retries focus each frame. perCategorySeriesIds is written by
 * onGridSeriesFocused whenever a series gains focus. seriesGridFocusTitles reads it only while
 * rememberSeries is on, so each category can reopen on its last series.
 */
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

private fun readCinematicSheetPct(cinematicSheetPctState: State<Int>): Int = cinematicSheetPctState.value

private fun readCatFocusIndex(catFocusIndex: MutableState<Int?>): Int? = catFocusIndex.value

private fun writeCatFocusIndex(catFocusIndex: MutableState<Int?>, value: Int?) {
    catFocusIndex.value = value
}

private fun categoryFocusIndex(selectedIndex: Int, catFocusIndex: MutableState<Int?>): Int {
    val focused = readCatFocusIndex(catFocusIndex)
    // A pending category focus index wins over the selection. For example, a focused index of 2
    // with a selected index of 5 returns 2, and null returns 5.
    return focused.takeIf { it != null } ?: selectedIndex
}

private fun onGridSeriesFocused(vm: SeriesViewModel, perCategorySeriesIds: SnapshotStateMap<LiveKey, Long>, rememberSeries: State<Boolean>, selectedKey: State<LiveKey>, show: SeriesEntity) {
    vm.onSeriesFocused(show)
    // The id is stored under the current category key only when remembering is on, and this is
    // what a later focus restore reads.
    if (rememberSeries.value) perCategorySeriesIds[selectedKey.value] = show.id
}

private fun selectedSeriesIndex(series: LazyPagingItems<SeriesEntity>, usesList: Boolean, effectiveListState: LazyListState, effectiveGridState: LazyGridState, selectedSeries: State<SeriesEntity?>): Int {
    // With no selection, the result is the first visible index of whichever layout, list or grid,
    // is active.
    val sel = selectedSeries.value ?: return if (usesList) effectiveListState.firstVisibleItemIndex else effectiveGridState.firstVisibleItemIndex
    val idx = series.itemSnapshotList.items.indexOfFirst { it.id == sel.id }
    // A selection missing from the loaded snapshot also falls back to the first visible index.
    return idx.takeIf { it >= 0 } ?: if (usesList) effectiveListState.firstVisibleItemIndex else effectiveGridState.firstVisibleItemIndex
}

private fun launchFocusSeriesAt(scope: CoroutineScope, series: LazyPagingItems<SeriesEntity>, onShowFocus: (Long) -> Unit, usesList: Boolean, effectiveListState: LazyListState, effectiveGridState: LazyGridState, gridSelFocus: FocusRequester, firstItemFocus: FocusRequester, targetIndex: Int) {
    // The work runs in a coroutine on scope, so this function returns before focus is moved.
    scope.launch {
        focusSeriesAt(series, targetIndex, onShowFocus, usesList, effectiveListState, effectiveGridState, gridSelFocus, firstItemFocus)
    }
}

private fun readSearchEditing(searchEditing: MutableState<Boolean>): Boolean = searchEditing.value

private fun writeSearchEditing(searchEditing: MutableState<Boolean>, value: Boolean) {
    searchEditing.value = value
}

/*
 * Lays out the series browsing screen inside a BoxWithConstraintsScope, taking every size and
 * offset from the measured maxWidth and maxHeight. In cinematic mode it stacks a backdrop, header,
 * hero, toolbar and a paged grid, and dims all of it while the category drawer is open. Otherwise
 * it places a category rail, a title pane (grid or list) and an optional details card side by
 * side, with widths from the panel shares when they are given. The caller owns all state (focus
 * requesters, selection and drawer flags) and passes it in, and this code only reads or sets it.
 * The category drawer is drawn last in both modes, so it sits above the rest.
 */
/**
 * Content of the series screen's [BoxWithConstraintsScope]: either the cinematic layout or
 * the category rail, title pane and details card, plus the category drawer while it is open.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BoxWithConstraintsScope.seriesGridContent(
  cinematic: Boolean,
  panel: PanelShares?,
  lockedCategory: LiveKey?,
  backLabel: String,
  vm: SeriesViewModel,
  categoryFlowAttach: Modifier,
  categoryEntries: List<LiveCategoryEntry>,
  selectedIndex: Int,
  groupsLabel: String,
  categoryListState: LazyListState,
  onSelectCategory: (Int) -> Unit,
  onLongClickCategory: (Int) -> Unit,
  rememberSeries: State<Boolean>,
  selectedKey: State<LiveKey>,
  focusedSeries: State<SeriesEntity?>,
  scope: CoroutineScope,
  listItems: LazyPagingItems<SeriesEntity>,
  isList: Boolean,
  listState: LazyListState,
  gridState: LazyGridState,
  railFocus: FocusRequester,
  panelFocusBrush: Modifier,
  selectedSeries: VodTitleInfo?,
  playAction: Pair<String, String>,
  optionsAction: Pair<String, String>,
  cinematicDetailsPct: State<Float>,
  categoriesOpen: MutableState<Boolean>,
  count: State<Int>,
  seriesCatalogEmptyDescription: String,
  gridSelFocus: FocusRequester,
  contextFocus: FocusRequester,
  firstItemFocus: FocusRequester,
  listSearchFocus: FocusRequester,
  searchMoveLeftAttach: Modifier,
  sortToolFocus: FocusRequester,
  searchQuery: State<String>,
  searchEditing: MutableState<Boolean>,
  sortMode: State<SettingsRepository.SortMode>,
  sortSheetOpen: MutableState<Boolean>,
  onOpen: (Int) -> Unit,
  progress: State<Map<Long, Float>>,
  resumeId: Long?,
  onSelect: (SeriesEntity) -> Unit,
  listPoster: (SeriesEntity) -> String?,
  menuFor: MutableState<Long?>,
  onOverflow: (SeriesEntity, Int) -> Unit,
  rememberSelection: MutableState<Int?>,
  perCategorySeriesIds: SnapshotStateMap<LiveKey, Long>,
  paneFocused: MutableState<Boolean>,
  catIdx: MutableState<Int>,
  vodViewMode: SettingsRepository.VodViewMode,
  playlistMarks: State<Map<Long, PlaylistMark>>,
  stepper: VodStepper,
  cinematicSheetPct: State<Float>,
) {
    // The available width drives every horizontal position and the column count in both layouts,
    // so the layout follows the constraints the box is given rather than the display size.
    val screenW = maxWidth
    if (cinematic) {
          // Cinematic layout: backdrop, header and title hero above the toolbar and grid;
          // dimmed while the category drawer is open.
          val heroH = if (panel != null) {
                // With panel shares, the hero height is a percentage of the available height: for
                // example, 600dp at 40 percent gives 240dp. Without them it is a fixed 464.mpx.
                maxHeight * (cinematicDetailsPct.value / 100f)
            } else {
                464.mpx
            }
          // The hero starts at 122.mpx from the top, so the toolbar and grid begin right at the
          // hero's bottom edge. That space is kept even when no series is selected and no hero is
          // drawn.
          val topShift = 122.mpx + heroH
          // Dimming by alpha 0.36 applies only to this box. The drawer is drawn after it as a
          // sibling, so the drawer stays at full opacity above the dimmed layout.
          Box(
                Modifier
                    .fillMaxSize()
                    .then(if (categoriesOpen.value) Modifier.graphicsLayer { alpha = 0.36f } else Modifier),
            ) {
                // The backdrop follows the selected series and is anchored to the top right
                // corner. With no selection it gets a null URL.
                VodCinematicBackdrop(selectedSeries?.artworkUrl, true, Modifier.align(Alignment.TopEnd))
                VodHeader(
                    stringResource(R.string.common_nav_series),
                    backLabel,
                    vodCount(true, count.value),
                    true,
                    Modifier.padding(start = fx(screenW, 84), top = 52.mpx).width(fx(screenW, 900)),
                )
                if (selectedSeries != null) {
                    VodHero(
                        selectedSeries,
                        Modifier
                            .padding(start = fx(screenW, 84), top = 122.mpx)
                            .width(fx(screenW, 1000))
                            .height(heroH),
                    )
                }
                Column(
                    Modifier
                        .padding(top = topShift)
                        .fillMaxSize()
                        .then(panelFocusBrush),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The toolbar row is a focus group, so left and right moves stay among its
                    // tools, while its preview key handler takes the DOWN press before any child
                    // sees it.
                    Row(
                        Modifier
                            .padding(start = fx(screenW, 68), end = fx(screenW, 64))
                            .fillMaxWidth()
                            // DOWN from the toolbar moves focus into the grid.
                            .onPreviewKeyEvent { key ->
                                if (key.type != KeyEventType.KeyDown || key.key != Key.DirectionDown) return@onPreviewKeyEvent false
                                // Each requester is tried in turn, and the first one that takes
                                // focus ends the attempt. The grid's selected cell comes first,
                                // then the context target, then the first item. runCatching
                                // absorbs the exception that Compose raises when a requester is
                                // not attached to anything on screen. DOWN is still consumed even
                                // if all three fail.
                                runCatching {
                                    if (gridSelFocus.requestFocus()) {
                                        return@runCatching
                                    }
                                    if (contextFocus.requestFocus()) return@runCatching
                                    firstItemFocus.requestFocus()
                                }
                                true
                            }
                            .focusGroup(),
                        horizontalArrangement = Arrangement.spacedBy(10.mpx),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Search edits go straight to the view model. The editing flag is copied
                        // out so the caller can see when the text field is in edit mode.
                        StageSearchField(
                            searchQuery.value,
                            vm::onSearchChange,
                            stringResource(R.string.content_search_in, backLabel),
                            Modifier
                                .width(440.mpx)
                                .focusRequester(listSearchFocus)
                                .then(searchMoveLeftAttach),
                            onEditingChange = { searchEditing.value = it },
                        )
                        VodSortTool(
                            sortMode.value,
                            Modifier.focusRequester(sortToolFocus),
                        ) { sortSheetOpen.value = true }
                        // Setting the drawer flag both shows the drawer at the end of this
                        // function and dims the cinematic box above.
                        StageTool(
                            stringResource(R.string.content_category_browser_title),
                            { categoriesOpen.value = true },
                            icon = OwnTVIcon.LIST,
                        )
                        Spacer(Modifier.weight(1f))
                        // The hint row shows the caller's play and options pairs, plus a
                        // left-arrow hint for the category browser.
                        StageKeyHints(
                            listOf(
                                playAction,
                                optionsAction,
                                "◀" to stringResource(
                                    R.string.content_category_browser_title,
                                ),
                            ),
                        )
                    }
                    // A paging list reports zero items before its first page loads as well as when
                    // it is truly empty, so the empty message also shows during the initial load.
                    if (listItems.itemCount == 0) {
                        Text(
                            seriesCatalogEmptyDescription,
                            Modifier.padding(start = fx(screenW, 84), top = 60.mpx),
                            color = StageColors.muted,
                            style = stageText(20, 500),
                        )
                    } else {
                        val gap = 24.mpx
                        // Dividing Dp by Dp gives a Float, which is then truncated. If the width
                        // left after both side margins, plus 26.mpx, came to 1110 in the same
                        // units as 222.mpx, the result would be 5 columns. coerceAtLeast keeps at
                        // least one column on very narrow screens.
                        val columns =
                            ((screenW - fx(screenW, 84) - fx(screenW, 64) + 26.mpx) / 222.mpx)
                                .toInt()
                                .coerceAtLeast(1)
                        Spacer(Modifier.height(14.mpx))
                        // EdgeScrollSpec replaces the default bring-into-view behaviour for
                        // everything inside, so the grid uses it when scrolling a focused cell
                        // into view.
                        CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeScrollSpec) {
                            CinematicSeriesGrid(columns, gap, gridState, onOpen, listItems, progress, resumeId, onSelect, vm, listPoster, screenW.value, contextFocus, gridSelFocus, firstItemFocus, menuFor, onOverflow, categoriesOpen)
                        }
                    }
                }
            }
    } else {
      // Category rail + title pane + details card. A locked category hides the header
      // and the category rail.
      val fullscreen = lockedCategory != null
      // A locked category switches to fullscreen: no outer padding, the right edge at the full
      // width, and no gap after the rail, because the rail is not drawn.
      val outerPad = if (fullscreen) 0.dp else fx(screenW, 64)
      val rightEdge = if (fullscreen) screenW else fx(screenW, 1880)
      val colGap = if (fullscreen) 0.dp else fx(screenW, 26)
      val detGap = fx(screenW, 30)
      // Details are shown when there are no panel shares or when the preview share is nonzero.
      // Only an explicit zero preview share hides the card.
      val showDetails = !(panel?.preview == 0)
      val widths =
            if (panel != null) {
                // The panel split receives the width between the outer padding and the right edge,
                // plus the total gap to reserve. That total includes the details gap only when the
                // card is shown.
                computePanelWidths(
                    panel,
                    rightEdge - outerPad,
                    colGap + if (showDetails) detGap else 0.dp,
                )
            } else {
                null
            }
      // Fullscreen forces a zero-width rail whatever the computed shares are. Without shares, the
      // rail and details widths fall back to fixed values.
      val catW = if (fullscreen) 0.dp else widths?.category ?: fx(screenW, 350)
      val detW = if (!showDetails) 0.dp else widths?.preview ?: fx(screenW, 550)
      // The title pane fills the space between the rail and the details card. For example, with
      // outerPad 64, catW 350 and colGap 26, it starts at 440. With rightEdge 1880, detW 550 and
      // detGap 30, it ends at 1300, so gridW is 860.
      val gridStart = outerPad + catW + colGap
      val gridEnd = if (showDetails) rightEdge - detW - detGap else rightEdge
      val gridW = gridEnd - gridStart
      // The 128.mpx top padding leaves room for the header, which is drawn only when not
      // fullscreen.
      val topPad = if (fullscreen) 0.mpx else 128.mpx
      if (!fullscreen) {
            VodHeader(
                stringResource(R.string.common_nav_series),
                backLabel,
                vodCount(true, count.value),
                false,
                Modifier
                    .padding(start = fx(screenW, 84), top = 52.mpx)
                    .width(fx(screenW, 860)),
            )
            val categoryQuery by vm.categoryQuery.collectAsStateWithLifecycle()
            // The focus lambda is rebuilt only when one of the listed keys changes. Values it
            // captures that are not keys, such as catImages, paneFocused and the focus requesters,
            // come from the composition in which it was last built.
            val focusSeries = remember(rememberSeries, selectedKey, focusedSeries, scope, listItems, isList, listState, gridState) {
                {
                    seriesGridFocusTitles(perCategorySeriesIds, scope, rememberSeries, selectedKey, focusedSeries, listItems, isList, listState, gridState, paneFocused, gridSelFocus, contextFocus, firstItemFocus, listSearchFocus)
                }
            }
            // Clears the remembered row once the rail reports it has used it, so a later
            // recomposition does not move rail focus back to that row.
            val resetFocusIntent = { rememberSelection.value = null }
            // Records which category row has focus, separately from the selected category.
            val listOnFocus = { index: Int ->
                catIdx.value = index
            }
            // The rail is laid out with the same padding, width and top offset as the title pane,
            // and it shares railFocus and the category query with the drawer.
            LiveCategories(
                entries = categoryEntries,
                selectedIndex = selectedIndex,
                groupsHeading = groupsLabel,
                sheet = false,
                listState = categoryListState,
                onSelect = onSelectCategory,
                onLongSelect = onLongClickCategory,
                onNavigateRight = focusSeries,
                modifier = categoryFlowAttach
                    .padding(start = outerPad, top = topPad, bottom = 24.mpx)
                    .width(catW)
                    .fillMaxHeight(),
                focusRequester = railFocus,
                focusRowIndex = rememberSelection.value,
                onRowFocused = resetFocusIntent,
                onRowFocus = listOnFocus,
                searchQuery = categoryQuery,
                onSearchQueryChange = vm::onCategorySearchChange,
            )
      }
      // The pane is placed with start padding inside the box instead of sitting in a Row, so its
      // position comes only from the gridStart and gridW arithmetic above.
      Column(
            Modifier
                .padding(start = gridStart, top = topPad)
                .width(gridW)
                .fillMaxHeight()
                .then(panelFocusBrush),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().focusGroup(),
                horizontalArrangement = Arrangement.spacedBy(10.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StageSearchField(
                    searchQuery.value,
                    vm::onSearchChange,
                    stringResource(R.string.content_search_in, backLabel),
                    Modifier
                        .weight(1f)
                        .focusRequester(listSearchFocus)
                        .then(searchMoveLeftAttach),
                    onEditingChange = { searchEditing.value = it },
                )
                // The sort tool shows the current sort label and only opens the sort sheet. The
                // sort itself is chosen elsewhere.
                StageTool(
                    null,
                    { sortSheetOpen.value = true },
                    Modifier.focusRequester(sortToolFocus),
                    OwnTVIcon.SORT,
                    vodSortLabel(sortMode.value),
                    OwnTVIcon.CHEVRON_DOWN,
                )
                StageSegmented(
                    listOf(
                        stringResource(R.string.settings_view_grid),
                        stringResource(R.string.settings_view_list),
                    ),
                    if (vodViewMode == SettingsRepository.VodViewMode.LIST) 1 else 0,
                    { index ->
                        val wantsList = index == 1
                        // toggleViewMode flips the mode instead of setting it, so it is called
                        // only when the chosen segment differs from the current mode. Picking the
                        // segment that is already active does nothing.
                        if (wantsList != (vodViewMode == SettingsRepository.VodViewMode.LIST)) vm.toggleViewMode()
                    },
                    icons = listOf(OwnTVIcon.GRID, OwnTVIcon.LIST),
                )
            }
            // Measure the content one gutter wider on each side so focused cells are not
            // clipped at the pane edges.
            val gridGutter = 24.mpx
            // The child is measured wider by two gutters, while this node reports the original
            // size. Placing the child at minus one gutter lets it overhang both sides. For
            // example, with maxWidth 800px and a 24px gutter, the child is measured at 848px and
            // spans from -24 to 824.
            val gutterPad = Modifier.layout { measurable, constraints ->
                val padPx = gridGutter.roundToPx()
                val wider = constraints.copy(
                    minWidth = constraints.minWidth + padPx * 2,
                    maxWidth = constraints.maxWidth + padPx * 2,
                )
                val placeable = measurable.measure(wider)
                // The reported size takes both maximums from the constraints, so this modifier
                // always claims the full space it is offered.
                layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(-padPx, 0) }
            }
            // The empty message is centred in the pane, while the cinematic layout places it at a
            // fixed offset below the toolbar.
            if (listItems.itemCount == 0) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        seriesCatalogEmptyDescription,
                        color = StageColors.muted,
                        style = stageText(20, 500),
                    )
                }
            } else if (vodViewMode == SettingsRepository.VodViewMode.LIST) {
                // List mode passes the rail requester and the fullscreen flag into the list pane,
                // which the grid pane does not receive.
                Spacer(Modifier.height(20.mpx))
                CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeScrollSpec) {
                    seriesListContent(gridGutter, gutterPad, listState, onOpen, listItems, listPoster, progress, playlistMarks, vm, resumeId, stepper, onSelect, fullscreen, contextFocus, gridSelFocus, firstItemFocus, onOverflow, menuFor, railFocus)
                }
            } else {
                // Column count fits the pane width; each cell gets an equal share of what
                // the gaps between cells leave.
                val columns =
                    ((gridW + 20.mpx) / 176.mpx).toInt().coerceAtLeast(1)
                // The column count keeps every cell at least 156 units wide when 20 and 176 units
                // are measured in mpx. Taking those as dp, a gridW of 860 gives (860 + 20) / 176 =
                // 5 columns.
                val cardGap = 20.mpx
                val rowGaps = Dp((columns - 1) * cardGap.value)
                // Dp arithmetic is done on raw values. Continuing the example, 4 gaps of 20 give
                // 80, and (860 - 80) / 5 = 156 per cell, so 5 × 156 + 80 fills the 860 exactly.
                val cellWidth = Dp(((gridW - rowGaps).value / columns.toFloat()))
                Spacer(Modifier.height(20.mpx))
                CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeScrollSpec) {
                    seriesGridColumn(columns, gridGutter, gutterPad, gridState, onOpen, listItems, cellWidth, progress, resumeId, onSelect, vm, listPoster, contextFocus, gridSelFocus, firstItemFocus, menuFor, onOverflow)
                }
            }
        }
      // Details card fills its own column to the right of the title pane.
      if (showDetails) {
          // The card is right-aligned by start padding so that it ends at rightEdge. Outside
          // fullscreen, its 118.mpx top offset sits just above the title pane's 128.mpx.
          VodDetailsCard(
            info = selectedSeries,
            actions = listOf(playAction, optionsAction),
            wide = true,
            modifier = Modifier
                .padding(
                    start = rightEdge - detW,
                    top = if (fullscreen) 0.mpx else 118.mpx,
                    bottom = if (fullscreen) 0.mpx else 32.mpx,
                )
                .width(detW)
                .fillMaxHeight(),
          )
      }
    }
    // Category browser drawer.
      if (categoriesOpen.value) {
          // The drawer collects the category query on its own, because it is composed outside both
          // layout branches. The local backLabel hides the parameter and always uses the series
          // navigation label.
          val currentQuery by vm.categoryQuery.collectAsStateWithLifecycle()
          val backLabel = stringResource(R.string.common_nav_series)
          // Unlike the embedded rail, the drawer asks for focus. Moving to titles from it first
          // closes the drawer, which also removes the dimming, and then runs the same focus
          // routine.
          LiveCategories(
              entries = categoryEntries,
              selectedIndex = selectedIndex,
              groupsHeading = groupsLabel,
              sheet = true,
              listState = categoryListState,
              onSelect = onSelectCategory,
              onLongSelect = onLongClickCategory,
              onNavigateRight = {
                  categoriesOpen.value = false
                  seriesGridFocusTitles(perCategorySeriesIds, scope, rememberSeries, selectedKey, focusedSeries, listItems, isList, listState, gridState, paneFocused, gridSelFocus, contextFocus, firstItemFocus, listSearchFocus)
              },
              modifier = categoryFlowAttach
                  .padding(start = fx(screenW, 24), top = 24.mpx, bottom = 24.mpx)
                  .width(if (panel != null && cinematic) {
                      // With panel shares in cinematic mode, the drawer width is a share of the
                      // available width: 1920dp at 30 percent gives 576dp. Otherwise it uses the
                      // fixed 450 value.
                      screenW * (cinematicSheetPct.value / 100f)
                  } else
                      fx(screenW, 450))
                  .fillMaxHeight(),
              focusRequester = railFocus,
              focusRowIndex = rememberSelection.value,
              onRowFocused = { rememberSelection.value = null },
              onRowFocus = { catIdx.value = it },
              sheetHint = backLabel,
              searchQuery = currentQuery,
              onSearchQueryChange = vm::onCategorySearchChange,
          )
      }
}

/*
 * Private helpers behind the series screen: small readers and writers for Compose State holders,
 * plus action handlers that take a selected SeriesEntity or LiveRailItem and forward the work to
 * SeriesViewModel. Most series handlers first pass null to the context-series state, then set the
 * follow-up state (trailer, move, details, TMDB name). The category handlers likewise pass null to
 * the context-category state after calling the view model. The last two functions are composable
 * because they read string resources, and they merge provider fields with cached TMDB metadata
 * into a MediaDetailsUi.
 */
private fun openMenuFor(openMenu: (SeriesEntity, Int) -> Unit, show: SeriesEntity, index: Int) {
    openMenu(show, index)
}

private fun isInHistory(inHistory: State<Boolean>): Boolean {
    return inHistory.value
}

private fun playTrailerFor(
    trailerKey: String?,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    trailerTitle: MutableState<String?>,
    trailerVideoKey: MutableState<String?>,
) {
    // With a null trailerKey nothing is written, so the context series stays set; otherwise the
    // context is cleared before the title and video key are stored.
    trailerKey?.let {
        setContextSeries(contextSeries, null)
        setTrailerTitle(trailerTitle, s.name)
        setTrailerVideoKey(trailerVideoKey, it)
    }
}

private fun enterMoveFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    selectedKeyState: State<LiveKey?>,
) {
    setContextSeries(contextSeries, null)
    vm.enterMoveMode(s, selectedKey(selectedKeyState))
}

private fun moveOriginFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    selectedKeyState: State<LiveKey?>,
    moveOriginKey: MutableState<String?>,
    railItemsState: State<List<LiveRailItem>>,
    moveOriginName: MutableState<String?>,
    moveItem: MutableState<SeriesEntity?>,
    contextSeries: MutableState<SeriesEntity?>,
) {
    // The origin key depends on the selected rail key: a Folder goes through vm.folderKey, a
    // Custom uses its own id, Favorites uses the fixed "__fav__" key, and any other selection
    // stores null, which later reaches moveToCategoryFor as originKey.
    setMoveOriginKey(moveOriginKey, when (val k = selectedKey(selectedKeyState)) {
        is LiveKey.Folder -> vm.folderKey(k.id)
        is LiveKey.Custom -> k.id
        LiveKey.Favorites -> "__fav__"
        else -> null
    })
    // The origin name is the title of the first rail item whose key equals the selection, or null
    // when no item matches.
    setMoveOriginName(moveOriginName, railItems(railItemsState).firstOrNull { it.key == selectedKey(selectedKeyState) }?.title)
    setMoveItem(moveItem, s)
    setContextSeries(contextSeries, null)
}

private fun showDetailsFor(
    seriesCache: MetadataCacheEntity?,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    detailsSeries: MutableState<SeriesEntity?>,
) {
    // Details open only when a metadata cache row exists; with a null cache, even the context
    // series is left set.
    if (seriesCache != null) {
        setContextSeries(contextSeries, null)
        setDetailsSeries(detailsSeries, s)
    }
}

private fun refetchTmdbFor(
    toast: InAppToastState,
    refetchingTmdbMessage: String,
    vm: SeriesViewModel,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
) {
    setContextSeries(contextSeries, null)
    // The toast is shown before the refetch is requested, so it appears whether or not the refetch
    // later succeeds.
    toast.show(
        refetchingTmdbMessage
    )
    vm.refetchSeriesMeta(s)
}

private fun setTmdbNameFor(
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    tmdbNameSeries: MutableState<SeriesEntity?>,
) {
    setContextSeries(contextSeries, null)
    setTmdbNameSeries(tmdbNameSeries, s)
}

private fun moveTargetsOf(state: State<List<MoveTarget>>): List<MoveTarget> {
    return state.value
}

private fun moveToCategoryFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    originKey: String?,
    moveItem: MutableState<SeriesEntity?>,
    targetId: String,
    keepInOrigin: Boolean,
) {
    // The item is identified by both its customize key and its raw id; keepInOrigin is passed
    // through unchanged, and moveItem is cleared only after the call returns.
    vm.moveToCategory(
        CustomizeKeys.series(s), s.id,
        originKey, targetId, keepInOrigin,
    )
    setMoveItem(moveItem, null)
}

private fun tmdbNamePrefillOf(
    state: MutableState<SeriesViewModel.TmdbNamePrefill?>,
): SeriesViewModel.TmdbNamePrefill? = state.value

private fun setTmdbNamePrefill(
    state: MutableState<SeriesViewModel.TmdbNamePrefill?>,
    prefill: SeriesViewModel.TmdbNamePrefill?,
) {
    state.value = prefill
}

private fun applyTmdbNameFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    tmdbNameSeries: MutableState<SeriesEntity?>,
    title: String,
    year: Int?,
) {
    // The dialog state is cleared before the new name is sent to the view model and the toast is
    // shown; clearTmdbNameFor follows the same order.
    setTmdbNameSeries(tmdbNameSeries, null)
    vm.setSeriesTmdbName(s, title, year)
    toast.show(researchingTmdbMessage)
}

private fun clearTmdbNameFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    tmdbNameSeries: MutableState<SeriesEntity?>,
) {
    setTmdbNameSeries(tmdbNameSeries, null)
    vm.clearSeriesTmdbName(s)
    toast.show(researchingTmdbMessage)
}

private fun restorePlanOf(state: State<CategoryRestorePlan?>): CategoryRestorePlan? {
    return state.value
}

private fun hideCategoryFor(
    vm: SeriesViewModel,
    item: LiveRailItem,
    contextCategory: MutableState<LiveRailItem?>,
) {
    // Unlike enterCategoryMoveFor, hiding and restoring also clear the context category
    // afterwards.
    vm.hideCategory(item.key)
    setContextCategory(contextCategory, null)
}

private fun enterCategoryMoveFor(vm: SeriesViewModel, item: LiveRailItem) {
    vm.enterCategoryMoveMode(item.key)
}

private fun restoreCategoryFor(
    vm: SeriesViewModel,
    item: LiveRailItem,
    contextCategory: MutableState<LiveRailItem?>,
) {
    vm.restoreCategory(item.key)
    setContextCategory(contextCategory, null)
}

private fun restoreToContextCategory(
    contextCategoryKeyState: MutableState<LiveKey?>,
    railItemsState: State<List<LiveRailItem>>,
    railFocusRowState: MutableState<Int?>,
    railFocus: FocusRequester,
) {
    val key = contextCategoryKey(contextCategoryKeyState)
    // Finds the rail row of the remembered category; takeIf turns the -1 from indexOfFirst into
    // null. Example: rail keys [A, B, C] and stored key B give row 1.
    val row = key?.let { k ->
        railItems(railItemsState).indexOfFirst { it.key == k }.takeIf { it >= 0 }
    }
    // The stored key is cleared in every case, so this restore runs at most once per remembered
    // category.
    setContextCategoryKey(contextCategoryKeyState, null)
    if (row != null) {
        setRailFocusRow(railFocusRowState, row)
    } else {
        // If the category is gone or no key was stored, focus falls back to the rail requester;
        // any exception from requestFocus is swallowed.
        runCatching { railFocus.requestFocus() }
    }
}

private fun isCatMenuWasOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCatMenuWasOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isCategoryMoveWasOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCategoryMoveWasOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/** Props stored as a JSON string array → list (without empty entries). */
private fun jsonStringList(json: String?): List<String> {
    // A null or blank input yields an empty list, and unparseable JSON also yields an empty list
    // through getOrDefault. Example: ["Drama","","Crime"] gives [Drama, Crime].
    if (json.isNullOrBlank()) return emptyList()
    return runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())
}

/** Series card: poster, synopsis, year and rating, from whichever metadata source has priority. */
@Composable
private fun buildSeriesDetails(s: SeriesEntity, meta: MetadataCacheEntity?, tmdbWins: Boolean): MediaDetailsUi {
    val pTmdb = MetadataImages.poster(meta?.posterPath)
    val pProv = s.posterUrl?.takeIf { it.isNotBlank() }
    // tmdbWins only sets the order of the two sources. Example: with tmdbWins true and no TMDB
    // poster, the non-blank provider URL is used. Backdrop prefers TMDB whatever the flag.
    val poster = if (tmdbWins) (pTmdb ?: pProv) else (pProv ?: pTmdb)
    val backdrop = MetadataImages.backdrop(meta?.backdropPath) ?: s.backdropUrl?.takeIf { it.isNotBlank() }
    // In the provider-first branch a blank provider plot falls through to the TMDB overview.
    val plot = if (tmdbWins) (meta?.overview ?: s.plot) else (s.plot?.takeIf { it.isNotBlank() } ?: meta?.overview)
    val year = if (tmdbWins) (meta?.year ?: s.year) else (s.year ?: meta?.year)
    // Ratings of zero or below count as missing on both sides. Example: tmdbWins false, provider
    // 0.0 and TMDB 7.5 give 7.5.
    val rating = if (tmdbWins) {
        (meta?.rating?.takeIf { it > 0.0 } ?: s.rating?.takeIf { it > 0.0 })
    } else {
        (s.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 })
    }
    // Year and rating are joined with the localized separator, and null parts are dropped.
    // Example: year 2019 and rating 8.1 give the localized year, the separator and the formatted
    // rating. If both are null the line is an empty string.
    val metaLine = listOfNotNull(
        year?.let { localizedInteger(it, false) },
        rating?.let { stringResource(R.string.content_rating, it) },
    ).joinToString(stringResource(R.string.content_metadata_separator))
    return MediaDetailsUi(
        title = s.name,
        backdropUrl = backdrop,
        logoUrl = MetadataImages.logo(meta?.logoPath),
        posterUrl = poster,
        meta = metaLine,
        genres = jsonStringList(meta?.genresJson),
        plot = plot,
        cast = MetadataCast.parse(meta?.castJson),
    )
}

/** Episode title: the provider's name or, when it is empty, the episode number. */
@Composable
private fun episodeDisplayTitle(episode: EpisodeEntity): String =
    episode.name.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.player_episode_number, episode.episodeNumber)

/*
 * Builds the series screen's options menu and supplies the small helpers and title data that
 * screen uses. The menu section sets season and episode sort direction and toggles hiding of
 * watched episodes, all through SeriesViewModel. The action helpers first clear the Compose state
 * that shows a dialog or prompt, then forward the request to the view model, and some also show a
 * toast. seriesTitleInfo merges the provider's SeriesEntity with cached metadata into one
 * VodTitleInfo, and tmdbWins decides which source is preferred for each field.
 */
@Composable
private fun ColumnScope.episodeOrderMenu(
    locale: JavaLocale,
    choices: List<String>,
    vm: SeriesViewModel,
    seriesOrder: State<SeriesViewModel.SeriesOrder>,
    focus: FocusRequester,
    hideWatched: State<Boolean>,
) {
    // Choice index 0 means ascending and 1 means descending, so choices must list its labels in
    // that order.
    StageMenuHeader(
        title = stringResource(R.string.content_episode_order),
        subtitle = stringResource(R.string.content_episode_order_hint),
    )
    StageGroupLabel(stringResource(R.string.content_seasons).uppercase(locale))
    // Each handler keeps the other direction unchanged by reading the current SeriesOrder when the
    // choice is selected. Picking descending seasons while episodes are ascending sends (true,
    // false).
    StageMenuChoice(
        choices = choices,
        selectedIndex = if (seriesOrderValue(seriesOrder).seasonsDescending) 1 else 0,
        onSelect = { i ->
            vm.setSeriesOrder(
                seasonsDescending = i == 1,
                episodesDescending = seriesOrderValue(seriesOrder).episodesDescending,
            )
        },
    )
    StageGroupLabel(stringResource(R.string.content_episodes).uppercase(locale))
    // The initial focus goes to the episode row, not the season row, because only this row
    // receives firstFocusRequester.
    StageMenuChoice(
        choices = choices,
        selectedIndex = if (seriesOrderValue(seriesOrder).episodesDescending) 1 else 0,
        onSelect = { i ->
            vm.setSeriesOrder(
                seasonsDescending = seriesOrderValue(seriesOrder).seasonsDescending,
                episodesDescending = i == 1,
            )
        },
        firstFocusRequester = focus,
    )

    StageGroupLabel(stringResource(R.string.content_menu_group_show).uppercase(locale))
    // The toggle reads hideWatched when it is selected, so each press flips whatever value is
    // current.
    StageMenuItem(
        title = stringResource(R.string.content_hide_watched_episodes),
        icon = OwnTVIcon.EYE_OFF,
        selectedLabel = stringResource(
            if (hideWatchedValue(hideWatched)) R.string.common_on else R.string.common_off,
        ),
        onClick = { vm.setHideWatched(!hideWatchedValue(hideWatched)) },
    )
}

/**
 * These getters read State.value at call time. A lambda that calls them therefore sees the latest
 * value rather than one captured when the menu was composed.
 */
private fun seriesOrderValue(seriesOrder: State<SeriesViewModel.SeriesOrder>): SeriesViewModel.SeriesOrder =
    seriesOrder.value

private fun hideWatchedValue(hideWatched: State<Boolean>): Boolean =
    hideWatched.value

private fun inHistoryValue(inHistory: State<Boolean>): Boolean =
    inHistory.value

/**
 * The menu closes before the toast appears, and the metadata refetch is started last.
 */
private fun refetchTmdb(
    close: () -> Unit,
    toast: InAppToastState,
    refetchingTmdbMessage: String,
    vm: SeriesViewModel,
    series: SeriesEntity,
) {
    close()
    toast.show(refetchingTmdbMessage)
    vm.refetchSeriesMeta(series)
}

private fun setResumePrompt(
    prompt: MutableState<Pair<EpisodeEntity, Long>?>,
    value: Pair<EpisodeEntity, Long>?,
) {
    prompt.value = value
}

private fun setTmdbNameOpen(
    setTmdbName: MutableState<Boolean>,
    open: Boolean,
) {
    setTmdbName.value = open
}

private fun tmdbNamePrefillValue(
    prefill: MutableState<SeriesViewModel.TmdbNamePrefill?>,
): SeriesViewModel.TmdbNamePrefill? = prefill.value

/**
 * Closes the name dialog, stores the chosen title and optional year on the series through the view
 * model, and then tells the user a new search has begun.
 */
private fun applyTmdbName(
    vm: SeriesViewModel,
    series: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    setTmdbName: MutableState<Boolean>,
    title: String,
    year: Int?,
) {
    setTmdbNameOpen(setTmdbName, false)
    vm.setSeriesTmdbName(series, title, year)
    toast.show(researchingTmdbMessage)
}

/**
 * Follows the same order as applyTmdbName, but removes the stored name instead of setting one.
 */
private fun clearTmdbName(
    vm: SeriesViewModel,
    series: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    setTmdbName: MutableState<Boolean>,
) {
    setTmdbNameOpen(setTmdbName, false)
    vm.clearSeriesTmdbName(series)
    toast.show(researchingTmdbMessage)
}

/**
 * Clearing the prompt first keeps the resume question from showing again. Playback then starts at
 * pos before the screen goes fullscreen.
 */
private fun resumeEpisode(
    vm: SeriesViewModel,
    ep: EpisodeEntity,
    pos: Long,
    goFullscreen: () -> Unit,
    resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>,
) {
    setResumePrompt(resumePrompt, null)
    vm.playEpisode(ep, pos)
    goFullscreen()
}

/**
 * Same as resumeEpisode, but playback always starts at position 0L, which ignores the saved
 * position.
 */
private fun startEpisodeOver(
    vm: SeriesViewModel,
    ep: EpisodeEntity,
    goFullscreen: () -> Unit,
    resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>,
) {
    setResumePrompt(resumePrompt, null)
    vm.playEpisode(ep, 0L)
    goFullscreen()
}

@Composable
private fun rememberAirDateLabel(episode: EpisodeEntity, meta: MetadataCacheEntity?): String? {
    val formatAirDate = rememberAirDateFormatter()
    // Returns null with no label when AirDate.of gives null. Otherwise the result is formatted
    // with a formatter remembered for this composition.
    return AirDate.of(episode.airDateMs, meta?.airDate)?.let(formatAirDate)
}

fun seriesTitleInfo(
    series: SeriesEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean,
): VodTitleInfo {
    // Blank provider strings count as missing, so an empty plot or poster URL falls through to the
    // metadata value.
    val providerPlot = series.plot?.takeIf { it.isNotBlank() }
    val providerPoster = series.posterUrl?.takeIf { it.isNotBlank() }
    val tmdbPoster = MetadataImages.poster(meta?.posterPath)
    // Artwork always prefers the metadata backdrop, whatever tmdbWins is, while logo, genres and
    // cast come only from metadata. Example: with tmdbWins false, a posterUrl of "" and a metadata
    // posterPath, the poster comes from MetadataImages.poster.
    return VodTitleInfo(
        title = series.name,
        logoUrl = MetadataImages.logo(meta?.logoPath),
        artworkUrl = MetadataImages.backdrop(meta?.backdropPath, "w1280") ?: series.backdropUrl?.takeIf { it.isNotBlank() },
        posterUrl = if (tmdbWins) tmdbPoster ?: providerPoster else providerPoster ?: tmdbPoster,
        // Year per-metric winner: provider first normally, TMDB under override.
        year = if (tmdbWins) meta?.year ?: series.year else series.year ?: meta?.year,
        genres = jsonStringList(meta?.genresJson),
        null,
        rating = if (tmdbWins) {
            // Ratings of 0.0 or less count as missing. With tmdbWins false, a provider rating of
            // 0.0 and a metadata rating of 7.5 give 7.5.
            meta?.rating?.takeIf { it > 0.0 } ?: series.rating?.takeIf { it > 0.0 }
        } else {
            series.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 }
        },
        qualityBadges = cinematicQualityBadges(series.qualityRank, series.advertisedCapabilities),
        plot = if (tmdbWins) {
            meta?.overview ?: providerPlot
        } else {
            providerPlot ?: meta?.overview
        },
        cast = MetadataCast.parse(meta?.castJson),
    )
}

// The Dp form of scaledDp: a value in 1920-wide design pixels at the actual screen width.
private fun fx(screenW: Dp, px: Int): Dp = screenW * (px / 1920f)

private suspend fun seriesGridScrollToIndex(usesList: Boolean, effectiveListState: LazyListState, effectiveGridState: LazyGridState, index: Int) {
    runCatching { if (usesList) effectiveListState.scrollToItem(index) else effectiveGridState.scrollToItem(index) }
}

// The selected cell first, then the context target, then the first item; true once one takes focus.
private fun seriesGridFocusCurrentTitle(gridSelFocus: FocusRequester, contextFocus: FocusRequester, firstItemFocus: FocusRequester): Boolean =
    listOf(gridSelFocus, contextFocus, firstItemFocus).any { runCatching { it.requestFocus() }.getOrDefault(false) }

// Moves the selection to the series at targetIndex, scrolls it into view and focuses it.
private suspend fun focusSeriesAt(
    series: LazyPagingItems<SeriesEntity>,
    targetIndex: Int,
    onShowFocus: (Long) -> Unit,
    usesList: Boolean,
    effectiveListState: LazyListState,
    effectiveGridState: LazyGridState,
    gridSelFocus: FocusRequester,
    firstItemFocus: FocusRequester,
) {
    val target = series.itemSnapshotList.items.getOrNull(targetIndex) ?: return
    onShowFocus(target.id)
    seriesGridScrollToIndex(usesList, effectiveListState, effectiveGridState, targetIndex)
    withFrameNanos { }
    if (!runCatching { gridSelFocus.requestFocus() }.getOrDefault(false)) runCatching { firstItemFocus.requestFocus() }
}

private fun setContextSeries(state: MutableState<SeriesEntity?>, value: SeriesEntity?) { state.value = value }
private fun setTrailerTitle(state: MutableState<String?>, value: String) { state.value = value }
private fun setTrailerVideoKey(state: MutableState<String?>, value: String) { state.value = value }
private fun selectedKey(state: State<LiveKey?>): LiveKey? = state.value
private fun setMoveOriginKey(state: MutableState<String?>, value: String?) { state.value = value }
private fun setMoveOriginName(state: MutableState<String?>, value: String?) { state.value = value }
private fun railItems(state: State<List<LiveRailItem>>): List<LiveRailItem> = state.value
private fun setMoveItem(state: MutableState<SeriesEntity?>, value: SeriesEntity?) { state.value = value }
private fun setDetailsSeries(state: MutableState<SeriesEntity?>, value: SeriesEntity) { state.value = value }
private fun setTmdbNameSeries(state: MutableState<SeriesEntity?>, value: SeriesEntity?) { state.value = value }
private fun setContextCategory(state: MutableState<LiveRailItem?>, value: LiveRailItem?) { state.value = value }
private fun contextCategoryKey(state: MutableState<LiveKey?>): LiveKey? = state.value
private fun setContextCategoryKey(state: MutableState<LiveKey?>, value: LiveKey?) { state.value = value }
private fun setRailFocusRow(state: MutableState<Int?>, value: Int) { state.value = value }

// ── The catalogue ──────────────────────────────────────────────────────────────

/**
 * The show catalogue: the category rail, the search, sort and view tools and the series of the
 * selected category, with the series' options menu and what it opens (trailer, move, details,
 * lookup name) and the category menu (hide, move, restore).
 */
@Composable
private fun SeriesGrid(
    vm: SeriesViewModel,
    onChildFocused: () -> Unit,
    restoreId: Long?,
    restoreIndex: Int,
    onCommit: (Int) -> Unit,
    onRestored: () -> Unit,
    lockedKey: LiveKey?,
    onEntryHook: ((() -> Boolean) -> Unit)?,
    modifier: Modifier,
) {
    val series = vm.series.collectAsLazyPagingItems()
    val railItemsState = vm.railItems.collectAsStateWithLifecycle()
    val selectedKeyState = vm.selectedKey.collectAsStateWithLifecycle()
    val focusedSeries = vm.selectedSeries.collectAsStateWithLifecycle()
    val seriesMeta by vm.selectedSeriesMeta.collectAsStateWithLifecycle()
    val metadataMode by vm.metadataMode.collectAsStateWithLifecycle()
    val count = vm.count.collectAsStateWithLifecycle()
    val searchQuery = vm.searchQuery.collectAsStateWithLifecycle()
    val sortMode = vm.sortMode.collectAsStateWithLifecycle()
    val vodViewMode by vm.vodViewMode.collectAsStateWithLifecycle()
    val panel by vm.panelShares.collectAsStateWithLifecycle()
    val progress = vm.seriesProgress.collectAsStateWithLifecycle()
    val favoriteIds by vm.favoriteIds.collectAsStateWithLifecycle()
    val moveTargets = vm.moveTargets.collectAsStateWithLifecycle()
    val restorePlan = vm.restorePlan.collectAsStateWithLifecycle()
    val moveMode by vm.moveMode.collectAsStateWithLifecycle()
    val categoryMoveKey by vm.categoryMoveKey.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val toast = rememberInAppToast()
    val refetchingMsg = stringResource(R.string.content_refetching_tmdb)
    val researchingMsg = stringResource(R.string.content_researching_tmdb)
    val isList = vodViewMode == SettingsRepository.VodViewMode.LIST
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val categoryListState = rememberLazyListState()
    val railFocus = remember { FocusRequester() }
    val gridSelFocus = remember { FocusRequester() }
    val contextFocus = remember { FocusRequester() }
    val firstItemFocus = remember { FocusRequester() }
    val listSearchFocus = remember { FocusRequester() }
    val sortToolFocus = remember { FocusRequester() }
    val stepper = rememberVodStepper()
    val perCategorySeriesIds = remember { mutableStateMapOf<LiveKey, Long>() }
    val rememberSeries = remember { mutableStateOf(true) }
    val gridPaneFocused = remember { mutableStateOf(false) }
    val categoriesOpen = remember { mutableStateOf(false) }
    val searchEditing = remember { mutableStateOf(false) }
    val sortSheetOpen = remember { mutableStateOf(false) }
    val contextSeriesId = remember { mutableStateOf<Long?>(null) }
    val contextSeries = remember { mutableStateOf<SeriesEntity?>(null) }
    val rememberSelection = remember { mutableStateOf<Int?>(null) }
    val catIdx = remember { mutableStateOf(0) }
    val detailsSeries = remember { mutableStateOf<SeriesEntity?>(null) }
    val tmdbNameSeries = remember { mutableStateOf<SeriesEntity?>(null) }
    val moveItem = remember { mutableStateOf<SeriesEntity?>(null) }
    val trailerTitle = remember { mutableStateOf<String?>(null) }
    val trailerVideoKey = remember { mutableStateOf<String?>(null) }
    val moveOriginKey = remember { mutableStateOf<String?>(null) }
    val moveOriginName = remember { mutableStateOf<String?>(null) }
    val tmdbNamePrefill = remember { mutableStateOf<SeriesViewModel.TmdbNamePrefill?>(null) }
    val contextCategory = remember { mutableStateOf<LiveRailItem?>(null) }
    val contextCategoryKey = remember { mutableStateOf<LiveKey?>(null) }
    val nullableKey = remember { derivedStateOf<LiveKey?> { selectedKeyState.value } }

    val entries = railItemsState.value.map { LiveCategoryEntry(it, it.displayLabel(R.string.content_category_all_series), null, it.icon) }
    val selectedIndex = railItemsState.value.indexOfFirst { it.key == selectedKeyState.value }.coerceAtLeast(0)
    val backLabel = entries.getOrNull(selectedIndex)?.label ?: stringResource(R.string.common_nav_series)
    val info = focusedSeries.value?.let { s -> seriesTitleInfo(s, seriesMeta?.takeIf { it.seriesId == s.id }?.cache, metadataMode.tmdbWins) }
    val targetId = restoreId ?: focusedSeries.value?.id

    // Back from a show: scroll to it and focus it once the pages are in.
    LaunchedEffect(restoreId, series.itemCount) {
        if (restoreId == null || series.itemCount == 0) return@LaunchedEffect
        val idx = series.itemSnapshotList.items.indexOfFirst { it.id == restoreId }.takeIf { it >= 0 }
            ?: restoreIndex.takeIf { it in 0 until series.itemCount } ?: 0
        seriesGridScrollToIndex(isList, listState, gridState, idx)
        withFrameNanos { }
        seriesGridFocusCurrentTitle(gridSelFocus, contextFocus, firstItemFocus)
        onRestored()
    }
    LaunchedEffect(onEntryHook) {
        onEntryHook?.invoke {
            seriesGridFocusCurrentTitle(gridSelFocus, contextFocus, firstItemFocus) ||
                runCatching { listSearchFocus.requestFocus() }.getOrDefault(false)
        }
    }

    BoxWithConstraints(modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) onChildFocused() }) {
        seriesGridContent(
            cinematic = false,
            panel = panel,
            lockedCategory = lockedKey,
            backLabel = backLabel,
            vm = vm,
            categoryFlowAttach = Modifier,
            categoryEntries = entries,
            selectedIndex = selectedIndex,
            groupsLabel = stringResource(R.string.content_category_browser_title),
            categoryListState = categoryListState,
            onSelectCategory = { i -> railItemsState.value.getOrNull(i)?.let { vm.selectCategory(it.key) } },
            onLongClickCategory = { i ->
                railItemsState.value.getOrNull(i)?.let { setContextCategory(contextCategory, it); setContextCategoryKey(contextCategoryKey, it.key) }
            },
            rememberSeries = rememberSeries,
            selectedKey = selectedKeyState,
            focusedSeries = focusedSeries,
            scope = scope,
            listItems = series,
            isList = isList,
            listState = listState,
            gridState = gridState,
            railFocus = railFocus,
            panelFocusBrush = Modifier.onFocusChanged { gridPaneFocused.value = it.hasFocus },
            selectedSeries = info,
            playAction = stringResource(R.string.content_key_select) to stringResource(R.string.series_action_open),
            optionsAction = stringResource(R.string.content_key_menu) to stringResource(R.string.series_action_options),
            cinematicDetailsPct = remember { mutableStateOf(40f) },
            categoriesOpen = categoriesOpen,
            count = count,
            seriesCatalogEmptyDescription = stringResource(R.string.series_catalog_empty),
            gridSelFocus = gridSelFocus,
            contextFocus = contextFocus,
            firstItemFocus = firstItemFocus,
            listSearchFocus = listSearchFocus,
            searchMoveLeftAttach = Modifier,
            sortToolFocus = sortToolFocus,
            searchQuery = searchQuery,
            searchEditing = searchEditing,
            sortMode = sortMode,
            sortSheetOpen = sortSheetOpen,
            onOpen = onCommit,
            progress = progress,
            resumeId = targetId,
            onSelect = { s -> onGridSeriesFocused(vm, perCategorySeriesIds, rememberSeries, selectedKeyState, s) },
            listPoster = { it.posterUrl },
            menuFor = contextSeriesId,
            onOverflow = { s, _ -> contextSeriesId.value = s.id; setContextSeries(contextSeries, s) },
            rememberSelection = rememberSelection,
            perCategorySeriesIds = perCategorySeriesIds,
            paneFocused = gridPaneFocused,
            catIdx = catIdx,
            vodViewMode = vodViewMode,
            playlistMarks = remember { mutableStateOf(emptyMap()) },
            stepper = stepper,
            cinematicSheetPct = remember { mutableStateOf(30f) },
        )
    }

    // Sort choices.
    if (sortSheetOpen.value) {
        val close = { sortSheetOpen.value = false; runCatching { sortToolFocus.requestFocus() }; Unit }
        StagePopup(close, title = stringResource(R.string.series_sort_title), width = 520.mpx) {
            SettingsRepository.SortMode.entries.forEach { mode ->
                StageMenuItem(
                    title = vodSortLabel(mode),
                    onClick = { vm.setSortMode(mode); close() },
                    isSelected = mode == sortMode.value,
                )
            }
        }
    }

    // The series' options.
    contextSeries.value?.let { s ->
        val cache = seriesMeta?.takeIf { it.seriesId == s.id }?.cache
        val trailerKey = cache?.trailerKey?.takeIf { metadataMode.enrich }
        val actions = buildList {
            add(MenuAction("play_trailer", stringResource(R.string.content_play_trailer), OwnTVIcon.PLAY_CIRCLE, 0) {
                playTrailerFor(trailerKey, s, contextSeries, trailerTitle, trailerVideoKey)
            })
            add(MenuAction("favourite", stringResource(if (s.id in favoriteIds) R.string.content_remove_favourite else R.string.content_add_favourite), OwnTVIcon.FAVORITE, 1) {
                vm.toggleFavorite(s); setContextSeries(contextSeries, null)
            })
            add(MenuAction("move", stringResource(R.string.series_move_to_category), OwnTVIcon.FOLDER, 1) {
                moveOriginFor(vm, s, nullableKey, moveOriginKey, railItemsState, moveOriginName, moveItem, contextSeries)
            })
            add(MenuAction("tmdb_details", stringResource(R.string.content_series_details), OwnTVIcon.INFO, 3) {
                showDetailsFor(cache, s, contextSeries, detailsSeries)
            })
            if (metadataMode.enrich) {
                add(MenuAction("refetch_tmdb", stringResource(R.string.content_refetch_tmdb), OwnTVIcon.REFRESH, 3) {
                    refetchTmdbFor(toast, refetchingMsg, vm, s, contextSeries)
                })
                add(MenuAction("set_tmdb_name", stringResource(R.string.content_set_tmdb_name), OwnTVIcon.PENCIL, 3) {
                    setTmdbNameFor(s, contextSeries, tmdbNameSeries)
                })
            }
        }
        VodOptionsMenu(
            title = s.name,
            meta = listOfNotNull(s.year?.toString(), s.categoryName).joinToString(" · ").takeIf { it.isNotBlank() },
            poster = s.posterUrl,
            anchorLeft = 0f,
            menuPosition = ContentMenu.SERIES,
            actions = actions,
            disabledIds = setOfNotNull("play_trailer".takeIf { trailerKey == null }, "tmdb_details".takeIf { cache == null }),
            onDismiss = { setContextSeries(contextSeries, null) },
        )
    }

    // Where to move the series.
    (moveItem.value ?: moveMode?.series)?.let { s ->
        val origin = moveOriginKey.value ?: (moveMode?.originKey as? LiveKey.Folder)?.let { vm.folderKey(it.id) }
        val close = { setMoveItem(moveItem, null); vm.exitMoveMode() }
        StagePopup(close, title = stringResource(R.string.series_move_to_category), subtitle = moveOriginName.value ?: s.name) {
            moveTargetsOf(moveTargets).filter { it.id != origin }.forEach { target ->
                StageMenuItem(title = target.name, onClick = { moveToCategoryFor(vm, s, origin, moveItem, target.id, false) })
            }
        }
    }

    // Series details from the metadata service.
    detailsSeries.value?.let { s ->
        MediaDetailsScreen(buildSeriesDetails(s, seriesMeta?.takeIf { it.seriesId == s.id }?.cache, metadataMode.tmdbWins)) { detailsSeries.value = null }
    }

    // The name the series is looked up under.
    tmdbNameSeries.value?.let { s ->
        LaunchedEffect(s.id) { tmdbNamePrefill.value = vm.seriesTmdbNamePrefill(s) }
        tmdbNamePrefillOf(tmdbNamePrefill)?.let { prefill ->
            SetTmdbNameDialog(
                title = prefill.title,
                year = prefill.year,
                canReset = prefill.hasOverride,
                onConfirm = { t, y -> applyTmdbNameFor(vm, s, toast, researchingMsg, tmdbNameSeries, t, y) },
                onReset = { clearTmdbNameFor(vm, s, toast, researchingMsg, tmdbNameSeries) },
                onDismiss = { setTmdbNameSeries(tmdbNameSeries, null) },
            )
        }
    }

    trailerVideoKey.value?.let { key ->
        TrailerPlayerScreen(videoId = key, title = trailerTitle.value.orEmpty(), onDismiss = { trailerVideoKey.value = null })
    }

    // The category's menu: hide it, move it along the rail, bring hidden ones back.
    contextCategory.value?.let { item ->
        val close = { setContextCategory(contextCategory, null); restoreToContextCategory(contextCategoryKey, railItemsState, rememberSelection, railFocus) }
        StagePopup(close, title = item.displayLabel(R.string.content_category_all_series)) {
            if (item.key is LiveKey.Folder) {
                StageMenuItem(title = stringResource(R.string.common_hide), icon = OwnTVIcon.EYE_OFF, onClick = {
                    hideCategoryFor(vm, item, contextCategory); restoreToContextCategory(contextCategoryKey, railItemsState, rememberSelection, railFocus)
                })
                StageMenuItem(title = stringResource(R.string.series_move_category), icon = OwnTVIcon.SORT, onClick = {
                    enterCategoryMoveFor(vm, item); setContextCategory(contextCategory, null)
                })
            }
            restorePlanOf(restorePlan)?.let { plan ->
                plan.keys.zip(plan.names).forEach { (key, name) ->
                    val folder = key.removePrefix("folder:").toLongOrNull() ?: return@forEach
                    StageMenuItem(title = stringResource(R.string.series_restore_category, name), icon = OwnTVIcon.REFRESH, onClick = {
                        restoreCategoryFor(vm, LiveRailItem(LiveKey.Folder(folder), name), contextCategory)
                    })
                }
            }
        }
    }

    // Moving a category along the rail.
    categoryMoveKey?.let { key ->
        StagePopup(vm::exitCategoryMoveMode, title = stringResource(R.string.series_move_category),
            subtitle = railItemsState.value.firstOrNull { it.key == key }?.title) {
            StageMenuItem(title = stringResource(R.string.series_move_up), onClick = { vm.moveCategory(-1) })
            StageMenuItem(title = stringResource(R.string.series_move_down), onClick = { vm.moveCategory(1) })
            StageMenuItem(title = stringResource(R.string.common_ok), icon = OwnTVIcon.CHECK, onClick = vm::exitCategoryMoveMode)
        }
    }
    InAppToast(toast)
}

// ── The episodes ───────────────────────────────────────────────────────────────

/** A season's still or image, keyed in the browser by episode number. */
data class SeasonMetaItem(val stillUrl: String?)

/**
 * The seasons and episodes panel: the series' title, facts and plot over its backdrop, the
 * continue, order and options buttons, the season row and the season's episodes as a grid or list.
 * Channel up/down jump by the configured number of episodes.
 */
@Composable
private fun BoxWithConstraintsScope.EpisodeBrowser(
    info: VodTitleInfo,
    categoryLabel: String?,
    series: SeriesEntity,
    vm: SeriesViewModel,
    scope: CoroutineScope,
    selectedFocus: FocusRequester,
    firstEpFocus: FocusRequester,
    contextFocus: FocusRequester,
    onEpisodeClick: (EpisodeEntity) -> Unit,
    onEpisodeContext: (EpisodeEntity) -> Unit,
    moreFocus: FocusRequester,
    isFavorite: Boolean,
    seriesMenuOpen: Boolean,
    onSeriesMenu: () -> Unit,
    seasons: List<Int>,
    effectiveSeason: Int,
    seasonRowListState: LazyListState,
    allEpisodes: List<EpisodeEntity>,
    sortFocus: FocusRequester,
    onSortClick: () -> Unit,
    seriesOrder: SeriesViewModel.SeriesOrder,
    failure: String?,
    loading: Boolean,
    seasonEpisodes: List<EpisodeEntity>,
    isEpisodeGrid: Boolean,
    epGridState: LazyGridState,
    epListState: LazyListState,
    lastPlayedEpisodeId: Long?,
    selectedEpisode: EpisodeEntity?,
    episodeProgress: Map<Long, PlaybackProgressEntity>,
    completedEpisodeIds: Set<Long>,
    episodeLabel: (EpisodeEntity, MetadataCacheEntity?) -> String,
    episodeDuration: (EpisodeEntity) -> Int?,
    episodeFallbackPosters: Map<Long, MetadataCacheEntity>,
    metadataMode: MetadataMode,
    continueEpisode: EpisodeEntity?,
    continueProgress: PlaybackProgressEntity?,
    continueSecsLeft: (EpisodeEntity) -> Int?,
    paneFocused: Boolean,
    onPaneFocusChanged: (Boolean) -> Unit,
    chNavEnabled: Boolean,
    chNavUpSkip: Int,
    chNavDownSkip: Int,
) {
    val screenWidth = maxWidth
    val screenW = screenWidth.value
    val lastPlayedState = rememberUpdatedState(lastPlayedEpisodeId)
    val selectedState = rememberUpdatedState(selectedEpisode)
    val contextEpisodeId = remember { mutableStateOf<Long?>(null) }
    val contextEpisode = remember { mutableStateOf<EpisodeEntity?>(null) }
    // The Menu key on a card records the episode; the episode view opens its menu.
    LaunchedEffect(contextEpisode.value) { contextEpisode.value?.let { onEpisodeContext(it); contextEpisode.value = null } }
    val openMenu = { ep: EpisodeEntity -> contextEpisodeId.value = ep.id; onEpisodeContext(ep) }
    val seasonMeta = rememberUpdatedState<Map<Int, SeasonMetaItem>?>(
        seasonEpisodes.associate { it.episodeNumber to SeasonMetaItem(episodeStillUrl(episodeFallbackPosters[it.id], series, "w300")) },
    )
    val completedState = rememberUpdatedState(completedEpisodeIds)
    val progressState = rememberUpdatedState(
        episodeProgress.filterValues { it.durationMs > 0 }.mapValues { (_, p) -> (p.positionMs.toFloat() / p.durationMs).coerceIn(0f, 1f) },
    )
    val modeState = rememberUpdatedState(metadataMode)
    val epName: (EpisodeEntity, Int) -> String = { ep, _ -> episodeLabel(ep, episodeFallbackPosters[ep.id]) }
    val epModifierFor = { index: Int, ep: EpisodeEntity ->
        episodeItemModifier(ep, index, lastPlayedState, contextEpisodeId, selectedFocus, firstEpFocus, contextFocus, vm, contextEpisode)
    }
    // Channel up/down move the focus by whole blocks of episodes.
    val chNav = Modifier.onPreviewKeyEvent { e ->
        if (!chNavEnabled || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        val step = when (e.key) {
            Key.ChannelUp, Key.PageUp -> -chNavUpSkip
            Key.ChannelDown, Key.PageDown -> chNavDownSkip
            else -> return@onPreviewKeyEvent false
        }
        val from = currentEpisodeIndex(seasonEpisodes, isEpisodeGrid, epGridState, epListState, selectedState).coerceAtLeast(0)
        jumpToEpisode((from + step).coerceIn(0, (seasonEpisodes.size - 1).coerceAtLeast(0)), seasonEpisodes, vm, scope, contextEpisodeId, isEpisodeGrid, epGridState, epListState, contextFocus)
        true
    }

    EpisodesBackdrop(info.artworkUrl, Modifier.align(Alignment.TopEnd))
    Column(Modifier.fillMaxSize().padding(top = 48.mpx)) {
        Column(Modifier.padding(start = fx(screenWidth, 84), end = fx(screenWidth, 600)), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
            Text(info.title, style = stageText(44, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
            val facts = listOfNotNull(
                info.year?.toString(),
                categoryLabel,
                info.genres.take(3).joinToString(", ").takeIf { it.isNotEmpty() },
                info.rating?.vodRating()?.let { "★ $it" },
            )
            if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = StageColors.body, style = stageText(17, 600), maxLines = 1)
            info.plot?.let { Text(it, color = StageColors.body, style = stageText(17, 500), maxLines = 3, overflow = TextOverflow.Ellipsis) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
                continueEpisode?.let { ep ->
                    val label = listOfNotNull(
                        stringResource(if (continueProgress != null) R.string.series_continue else R.string.series_play),
                        stringResource(R.string.content_season_episode, ep.seasonNumber, ep.episodeNumber),
                        continueProgress?.let { continueSecsLeft(ep) }?.let { stringResource(R.string.home_time_left, it.vodRuntime()) },
                    ).joinToString(" · ")
                    StageTool(label, { onEpisodeClick(ep) }, icon = OwnTVIcon.PLAY)
                }
                StageTool(
                    null,
                    onSortClick,
                    Modifier.focusRequester(sortFocus),
                    OwnTVIcon.SORT,
                    stringResource(if (seriesOrder.episodesDescending) R.string.content_newest_first else R.string.content_oldest_first),
                    OwnTVIcon.CHEVRON_DOWN,
                )
                StageTool(stringResource(R.string.series_action_options), onSeriesMenu, Modifier.focusRequester(moreFocus), OwnTVIcon.EXPAND)
                if (isFavorite) OwnTVIcon(OwnTVIcon.HEART_FILLED, StageColors.like, Modifier.size(26.mpx))
            }
        }
        Spacer(Modifier.height(18.mpx))
        if (seasons.size > 1) {
            LazyRow(
                state = seasonRowListState,
                contentPadding = PaddingValues(horizontal = fx(screenWidth, 84)),
                horizontalArrangement = Arrangement.spacedBy(10.mpx),
            ) {
                items(seasons, key = { it }) { number ->
                    StageTool(
                        if (number == 0) stringResource(R.string.content_season_specials) else stringResource(R.string.content_season, number),
                        { vm.selectSeason(number) },
                        if (number == effectiveSeason) Modifier.background(StageColors.hairline, RoundedCornerShape(16.mpx)) else Modifier,
                    )
                }
            }
        }
        val epArea = Modifier.fillMaxWidth().weight(1f).onFocusChanged { onPaneFocusChanged(it.hasFocus) }.then(chNav)
        when {
            seasonEpisodes.isEmpty() && loading -> Text(stringResource(R.string.series_episodes_loading), Modifier.padding(start = fx(screenWidth, 84), top = 24.mpx), color = StageColors.muted, style = stageText(18, 500))
            seasonEpisodes.isEmpty() && failure != null -> Text(stringResource(R.string.series_episodes_failed), Modifier.padding(start = fx(screenWidth, 84), top = 24.mpx), color = StageColors.muted, style = stageText(18, 500))
            seasonEpisodes.isEmpty() -> Text(stringResource(R.string.series_no_episodes), Modifier.padding(start = fx(screenWidth, 84), top = 24.mpx), color = StageColors.muted, style = stageText(18, 500))
            isEpisodeGrid -> {
                val columns = 4
                val tileW = (screenW * (1 - (84 + 52) / 1920f) - 26f * (columns - 1)) / columns
                episodeGridContent(
                    seasonEpisodes, series, screenW, epName, seasonMeta, completedState, progressState,
                    { (episodeDuration(it) ?: 0).toLong() }, { (continueSecsLeft(it) ?: 0).toLong() },
                    tileW, columns, openMenu, epArea, epGridState, epModifierFor, onEpisodeClick,
                )
            }
            else -> episodeListContent(
                seasonEpisodes, series, screenW, epName, seasonMeta, completedState, progressState,
                { (episodeDuration(it) ?: 0).toLong() }, modeState, openMenu, epArea, epListState, epModifierFor, onEpisodeClick,
            )
        }
    }
}

/** A series row of the catalogue list: number, poster, title, category and the facts line. */
@Composable
private fun VideoListItem(
    image: String?,
    title: String,
    category: String,
    numberLabel: String,
    meta: () -> String,
    progress: Float?,
    stepper: VodStepper,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier,
) {
    StageSurface(
        onClick = onClick,
        radius = 14.mpx,
        selected = selected,
        modifier = modifier.fillMaxWidth().height(96.mpx).onFocusChanged { if (it.isFocused) onFocused() },
    ) {
        Row(Modifier.fillMaxSize().padding(8.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx), verticalAlignment = Alignment.CenterVertically) {
            Text(numberLabel, Modifier.width(40.mpx), color = StageColors.dim, style = stageText(16, 700))
            Box(Modifier.width(54.mpx).height(80.mpx).clip(RoundedCornerShape(8.mpx))) { VodPosterArt(image, OwnTVIcon.SERIES) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.mpx)) {
                Text(title, style = stageText(20, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listOf(category, meta()).filter { it.isNotBlank() }.joinToString(" · "), color = StageColors.muted, style = stageText(15, 500), maxLines = 1)
                progress?.let { StageProgress(it, Modifier.width(160.mpx)) }
            }
        }
    }
}

/** An episode card of the grid: its still with number, progress and watched mark, the title below. */
@Composable
private fun EpisodeMediaCard(
    imageUrl: String?,
    episodeNumber: Int,
    title: String,
    subtitle: String,
    width: Dp,
    progress: Float,
    isWatched: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(8.mpx)) {
        StageSurface(onClick = onClick, onLongClick = onLongClick, radius = 14.mpx, focusStyle = StageFocus.POSTER, modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f).semantics { contentDescription = title }) {
            EpisodeStill(imageUrl, null)
            Text(episodeNumber.toString(), Modifier.align(Alignment.TopStart).padding(10.mpx), style = stageText(22, 800))
            if (isWatched) OwnTVIcon(OwnTVIcon.CHECK, StageColors.accentSoft, Modifier.align(Alignment.TopEnd).padding(10.mpx).size(22.mpx))
            if (progress > 0f && !isWatched) StageProgress(progress, Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(8.mpx))
        }
        Text(title, style = stageText(17, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle.isNotEmpty() && subtitle != title) Text(subtitle, color = StageColors.muted, style = stageText(14, 500), maxLines = 1)
    }
}

/** An episode row of the list: number, optional still, title, facts and progress. */
@Composable
private fun EpisodeListRow(
    episodeNumber: Int,
    title: String,
    subtitle: String,
    isWatched: Boolean,
    progress: Float,
    imageUrl: String?,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    StageSurface(onClick = onClick, onLongClick = onLongClick, radius = 14.mpx, modifier = modifier.fillMaxWidth().height(92.mpx)) {
        Row(Modifier.fillMaxSize().padding(8.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx), verticalAlignment = Alignment.CenterVertically) {
            Text(episodeNumber.toString(), Modifier.width(40.mpx), style = stageText(20, 800))
            if (imageUrl != null) Box(Modifier.width(136.mpx).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.mpx))) { EpisodeStill(imageUrl, null) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.mpx)) {
                Text(title, style = stageText(19, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotEmpty() && subtitle != title) Text(subtitle, color = StageColors.muted, style = stageText(15, 500), maxLines = 1)
                if (progress > 0f && !isWatched) StageProgress(progress, Modifier.width(200.mpx))
            }
            if (isWatched) OwnTVIcon(OwnTVIcon.CHECK, StageColors.accentSoft, Modifier.size(22.mpx))
        }
    }
}
