/*
 * Lays out the series browsing screen inside a BoxWithConstraintsScope, taking every size and
 * offset from the measured maxWidth and maxHeight. In cinematic mode it stacks a backdrop, header,
 * hero, toolbar and a paged grid, and dims all of it while the category drawer is open. Otherwise
 * it places a category rail, a title pane (grid or list) and an optional details card side by
 * side, with widths from the panel shares when they are given. The caller owns all state (focus
 * requesters, selection and drawer flags) and passes it in, and this code only reads or sets it.
 * The category drawer is drawn last in both modes, so it sits above the rest.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.LazyPagingItems
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import tv.own.owntv.R
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.EdgeScrollSpec
import tv.own.owntv.features.live.LiveCategories
import tv.own.owntv.features.settings.data.computePanelWidths
import tv.own.owntv.features.shell.components.VodCinematicBackdrop
import tv.own.owntv.features.shell.components.VodDetailsCard
import tv.own.owntv.features.shell.components.VodHeader
import tv.own.owntv.features.shell.components.VodHero
import tv.own.owntv.features.shell.components.VodSortTool
import tv.own.owntv.features.shell.components.VodStepper
import tv.own.owntv.features.shell.components.VodTitleInfo
import tv.own.owntv.features.shell.components.vodCount
import tv.own.owntv.features.shell.components.vodSortLabel
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSegmented
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Content of the series screen's [BoxWithConstraintsScope]: either the cinematic layout or
 * the category rail, title pane and details card, plus the category drawer while it is open.
 */
@Composable
fun BoxWithConstraintsScope.seriesGridContent(
  cinematic: Boolean,
  panel: PanelShares?,
  lockedCategory: LiveKey?,
  backLabel: String,
  vm: SeriesViewModel,
  categoryFlowAttach: Modifier,
  categoryNames: List<String>,
  selectedIndex: Int,
  groupsLabel: String,
  categoryListState: LazyListState,
  onSelectCategory: (Int) -> Unit,
  onLongClickCategory: (Int) -> Unit,
  selectedSeriesId: State<Long?>,
  selectedId: State<Long?>,
  selectedTitle: State<String?>,
  scope: CoroutineScope,
  listItems: LazyPagingItems<VodCatalogMapper.CatalogRow>,
  isList: Boolean,
  listState: LazyListState,
  gridState: LazyGridState,
  railFocus: FocusRequester,
  panelFocusBrush: Modifier,
  selectedSeries: VodTitleInfo?,
  playAction: Pair<String, String>,
  optionsAction: Pair<String, String>,
  cinematicDetailsPct: State<Float>,
  caterogiersVisible: MutableState<Boolean>,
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
  progress: State<Map<String, PositionEntity>>,
  resumeId: Long?,
  onSelect: (Int) -> Unit,
  listPoster: (VodCatalogMapper.CatalogRow) -> String?,
  menuFor: MutableState<Long?>,
  onOverflow: (Long, String) -> Unit,
  rememberSelection: MutableState<Int?>,
  catImages: SnapshotStateMap<String, List<Long>>,
  paneFocused: MutableState<Boolean>,
  catIdx: MutableState<Int>,
  vodViewMode: SettingsRepository.VodViewMode,
  myList: State<Set<String>>,
  txMove: VodStepper?,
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
                    .then(if (caterogiersVisible.value) Modifier.graphicsLayer { alpha = 0.36f } else Modifier),
            ) {
                // The backdrop follows the selected series and is anchored to the top right
                // corner. With no selection it gets a null URL.
                VodCinematicBackdrop(selectedSeries?.backdropUrl, true, Modifier.align(Alignment.TopEnd))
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
                            { caterogiersVisible.value = true },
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
                            CinematicSeriesGrid(columns, gap, this@Column, gridState, onOpen, listItems, progress, resumeId, onSelect, vm, listPoster, screenW, contextFocus, gridSelFocus, firstItemFocus, menuFor, onOverflow, caterogiersVisible)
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
            val focusSeries = remember(selectedSeriesId, selectedId, selectedTitle, scope, listItems, isList, listState, gridState) {
                {
                    focusTitles(catImages, scope, selectedSeriesId, selectedId, selectedTitle, listItems, isList, listState, gridState, paneFocused, gridSelFocus, contextFocus, firstItemFocus, listSearchFocus)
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
                categoryNames = categoryNames,
                selectedIndex = selectedIndex,
                label = groupsLabel,
                hasFocus = false,
                listState = categoryListState,
                onSelect = onSelectCategory,
                onLongClick = onLongClickCategory,
                onFocusTitles = focusSeries,
                modifier = categoryFlowAttach
                    .padding(start = outerPad, top = topPad, bottom = 24.mpx)
                    .width(catW)
                    .fillMaxHeight(),
                focus = railFocus,
                focusRow = rememberSelection.value,
                onFocusRowChange = resetFocusIntent,
                onFocusedChange = listOnFocus,
                listFocus = categoryQuery,
                onQueryChange = vm::onCategory,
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
                    SeriesListPane(gridGutter, this@Column, gutterPad, listState, onOpen, listItems, listPoster, progress, myList, vm, resumeId, txMove, onSelect, fullscreen, contextFocus, gridSelFocus, firstItemFocus, onOverflow, menuFor, railFocus)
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
                    SeriesGridPane(columns, gridGutter, this@Column, gutterPad, gridState, onOpen, listItems, cellWidth, progress, resumeId, onSelect, vm, listPoster, contextFocus, gridSelFocus, firstItemFocus, menuFor, onOverflow)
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
      if (caterogiersVisible.value) {
          // The drawer collects the category query on its own, because it is composed outside both
          // layout branches. The local backLabel hides the parameter and always uses the series
          // navigation label.
          val currentQuery by vm.categoryQuery.collectAsStateWithLifecycle()
          val backLabel = stringResource(R.string.common_nav_series)
          // Unlike the embedded rail, the drawer asks for focus. Moving to titles from it first
          // closes the drawer, which also removes the dimming, and then runs the same focus
          // routine.
          LiveCategories(
              categoryNames = categoryNames,
              selectedIndex = selectedIndex,
              label = groupsLabel,
              hasFocus = true,
              listState = categoryListState,
              onSelect = onSelectCategory,
              onLongClick = onLongClickCategory,
              onFocusTitles = {
                  caterogiersVisible.value = false
                  focusTitles(catImages, scope, selectedSeriesId, selectedId, selectedTitle, listItems, isList, listState, gridState, paneFocused, gridSelFocus, contextFocus, firstItemFocus, listSearchFocus)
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
              focus = railFocus,
              focusRow = rememberSelection.value,
              onFocusRowChange = { rememberSelection.value = null },
              onFocusedChange = { catIdx.value = it },
              backLabel = backLabel,
              listFocus = currentQuery,
              onQueryChange = vm::onCategory,
          )
      }
}
