/*
 * The Movies tab, from the catalogue pieces Series uses: the category rail, the header, the search
 * field, sort tool and grid/list switch over the films as posters or rows, and the selected film's
 * details card. OK plays a film (offering to resume it where it was left when the resume setting
 * asks); Menu opens its options (play from the start, favourite, details).
 */
package tv.own.owntv.features.movies

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.EdgeScrollSpec
import tv.own.owntv.features.live.LiveCategories
import tv.own.owntv.features.live.LiveCategoryEntry
import tv.own.owntv.features.live.displayLabel
import tv.own.owntv.features.shell.components.MediaDetailsScreen
import tv.own.owntv.features.shell.components.MediaDetailsUi
import tv.own.owntv.features.shell.components.VodDetailsCard
import tv.own.owntv.features.shell.components.VodHeader
import tv.own.owntv.features.shell.components.VodListRow
import tv.own.owntv.features.shell.components.VodOptionsMenu
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.VodSortTool
import tv.own.owntv.features.shell.components.VodTitleInfo
import tv.own.owntv.features.shell.components.rememberVodStepper
import tv.own.owntv.features.shell.components.vodCount
import tv.own.owntv.features.shell.components.vodLine
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.features.shell.components.vodSortLabel
import tv.own.owntv.ui.components.MenuAction
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.ResumeDialog
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSegmented
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Reads every state of the view model, lays out rail, tool row, titles and details card by
 * fractions of a 1920-wide design, and hosts the sort popup, options menu, details screen and
 * resume dialog, each driven by a local state below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MoviesScreen(
    onFullscreen: () -> Unit,
    onChildFocused: () -> Unit,
    modifier: Modifier = Modifier,
    onEntryHook: ((() -> Boolean) -> Unit)? = null,
    vm: MovieViewModel = koinViewModel(),
) {
    // Paged films: itemCount grows as pages load, which the reveal effect below depends on.
    val movies = vm.movies.collectAsLazyPagingItems()
    val railItems by vm.railItems.collectAsStateWithLifecycle()
    val selectedKey by vm.selectedKey.collectAsStateWithLifecycle()
    val count by vm.count.collectAsStateWithLifecycle()
    val searchQuery by vm.searchQuery.collectAsStateWithLifecycle()
    val sortMode by vm.sortMode.collectAsStateWithLifecycle()
    val viewMode by vm.vodViewMode.collectAsStateWithLifecycle()
    val progress by vm.progress.collectAsStateWithLifecycle()
    val favoriteIds by vm.favoriteIds.collectAsStateWithLifecycle()
    val selected by vm.selectedMovie.collectAsStateWithLifecycle()
    val reveal by vm.revealTarget.collectAsStateWithLifecycle()
    val resumeMode by vm.resumeMode.collectAsStateWithLifecycle()
    val externalPlayerOn by vm.externalPlayerOn.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Gives a focus requester per title index; reveal, the rail's Right key and the entry hook all
    // focus titles through it.
    val stepper = rememberVodStepper()
    val railFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val sortFocus = remember { FocusRequester() }
    val categoryListState = rememberLazyListState()
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // Overlay state: a flag for the sort popup, the film whose menu or details are open, and the
    // film with the position the resume prompt offers.
    val sortOpen = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<MovieEntity?>(null) }
    val detailsFor = remember { mutableStateOf<MovieEntity?>(null) }
    val resumePrompt = remember { mutableStateOf<Pair<MovieEntity, Long>?>(null) }
    val isList = viewMode == SettingsRepository.VodViewMode.LIST

    // One rail entry per rail item in the same order, so an entry index is also an index into
    // railItems.
    val entries = railItems.map { LiveCategoryEntry(it, it.displayLabel(R.string.content_category_all_movies), null, it.icon) }
    // A selected key not in the rail gives -1, clamped to 0 so the first entry is marked.
    val selectedIndex = railItems.indexOfFirst { it.key == selectedKey }.coerceAtLeast(0)
    // The header and the search placeholder name the selected category, or Movies when there are
    // no entries.
    val backLabel = entries.getOrNull(selectedIndex)?.label ?: stringResource(R.string.common_nav_movies)
    // Goes fullscreen only when playback stays in the app; with the external player on, this does
    // nothing.
    val played = { if (!externalPlayerOn) onFullscreen() }
    // Asks where the film was left; a positive position with resume mode ASK raises the prompt,
    // and every other case plays at that position, where 0 means from the start.
    val open = { m: MovieEntity ->
        scope.launch {
            val at = vm.startPosition(m)
            if (at > 0 && resumeMode == SettingsRepository.ResumeMode.ASK) resumePrompt.value = m to at else vm.play(m, at, onPlayed = played)
        }
        Unit
    }
    // Tries the first title, then the search field when that fails, for example with an empty
    // catalogue; true when either request did not throw.
    val focusTitles = { runCatching { stepper.focus(0).requestFocus() }.isSuccess || runCatching { searchFocus.requestFocus() }.isSuccess }

    // A film revealed from Home or Search: scroll to it once its page is in, focus it, done.
    LaunchedEffect(reveal, movies.itemCount) {
        // Nothing to reveal ends the effect at once.
        val target = reveal ?: return@LaunchedEffect
        // Only loaded items are searched; when the film is not loaded yet the effect ends and runs
        // again as itemCount grows with the next page.
        val index = movies.itemSnapshotList.items.indexOfFirst { it.id == target.id }.takeIf { it >= 0 } ?: return@LaunchedEffect
        // Scrolls whichever layout is shown.
        if (isList) listState.scrollToItem(index) else gridState.scrollToItem(index)
        // Waits one frame so the scrolled-to item is composed and its requester attached before
        // focusing it.
        withFrameNanos { }
        runCatching { stepper.focus(index).requestFocus() }
        // Clears the target so later itemCount changes do not scroll back to it.
        vm.revealDone()
    }
    // Hands the shell a way to move focus into the titles; it is handed over again only when the
    // hook itself changes.
    LaunchedEffect(onEntryHook) { onEntryHook?.invoke { focusTitles() } }

    // Any focus inside the tab tells the shell.
    BoxWithConstraints(modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) onChildFocused() }) {
        // Widths are fractions of a 1920-wide design; at maxWidth 960 dp the margin is 32, the
        // rail 175, the details 275 and the gap 13.
        val outer = maxWidth * (64 / 1920f)
        val catW = maxWidth * (350 / 1920f)
        val detW = maxWidth * (550 / 1920f)
        val gap = maxWidth * (26 / 1920f)
        // The titles start after margin, rail and gap: 32 + 175 + 13 = 220 in the example above.
        val gridStart = outer + catW + gap
        // The titles take what remains before the details: 960 - 220 - 275 - 13 - 32 = 420.
        val gridW = maxWidth - gridStart - detW - gap - outer
        VodHeader(stringResource(R.string.common_nav_movies), backLabel, vodCount(true, count), false, Modifier.padding(start = maxWidth * (84 / 1920f), top = 52.mpx))
        // onSelect maps the entry index back to railItems, a long select does nothing, and Right
        // moves focus into the titles.
        LiveCategories(
            entries = entries,
            selectedIndex = selectedIndex,
            groupsHeading = stringResource(R.string.content_category_browser_title),
            sheet = false,
            listState = categoryListState,
            onSelect = { i -> railItems.getOrNull(i)?.let { vm.selectCategory(it.key) } },
            onLongSelect = {},
            onNavigateRight = { focusTitles() },
            modifier = Modifier.padding(start = outer, top = 128.mpx, bottom = 24.mpx).width(catW).fillMaxHeight(),
            focusRequester = railFocus,
        )
        Column(Modifier.padding(start = gridStart, top = 128.mpx).width(gridW).fillMaxHeight()) {
            // focusGroup makes search, sort tool and view switch one focus group within the row.
            Row(Modifier.fillMaxWidth().focusGroup(), horizontalArrangement = Arrangement.spacedBy(10.mpx), verticalAlignment = Alignment.CenterVertically) {
                // The search placeholder names the selected category.
                StageSearchField(searchQuery, vm::onSearchChange, stringResource(R.string.content_search_in, backLabel), Modifier.weight(1f).focusRequester(searchFocus))
                VodSortTool(sortMode, Modifier.focusRequester(sortFocus)) { sortOpen.value = true }
                // Choosing the segment already active does nothing; the other toggles the stored
                // view mode, so index 1 while the grid shows switches to the list.
                StageSegmented(
                    listOf(stringResource(R.string.settings_view_grid), stringResource(R.string.settings_view_list)),
                    if (isList) 1 else 0,
                    { index -> if ((index == 1) != isList) vm.toggleViewMode() },
                    icons = listOf(OwnTVIcon.GRID, OwnTVIcon.LIST),
                )
            }
            Spacer(Modifier.height(20.mpx))
            // Menu on a title opens its options; Left from the first column goes back to the rail.
            val keys = { m: MovieEntity ->
                Modifier.onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.Menu) { menuFor.value = m; true } else false
                }
            }
            when {
                // Also shown before the first page has loaded, since itemCount is 0 then.
                movies.itemCount == 0 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.movies_catalog_empty), color = StageColors.muted, style = stageText(20, 500))
                }
                // Both layouts bring focused titles into view through EdgeScrollSpec.
                isList -> CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeScrollSpec) {
                    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(10.mpx), contentPadding = PaddingValues(bottom = 32.mpx)) {
                        // Keys are film ids, so focus and scroll position follow a film as pages
                        // load; a null item composes nothing.
                        items(movies.itemCount, key = movies.itemKey { it.id }) { index ->
                            val m = movies[index] ?: return@items
                            VodListRow(
                                m.name,
                                vodLine(m.year, m.rating, null),
                                m.posterUrl,
                                OwnTVIcon.MOVIES,
                                fractionOf(progress[m.id]),
                                null,
                                onOpen = { open(m) },
                                onOptions = { menuFor.value = m },
                                modifier = Modifier.focusRequester(stepper.focus(index)).then(keys(m))
                                    .onFocusChanged { if (it.isFocused) vm.onMovieFocused(m) },
                            )
                        }
                    }
                }
                else -> CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeScrollSpec) {
                    // As many 176 mpx cells as fit with 20 mpx gaps, at least one: a 900-unit
                    // column gives (900 + 20) / 176 = 5.2, so 5 columns.
                    val columns = ((gridW + 20.mpx) / 176.mpx).toInt().coerceAtLeast(1)
                    // Cells share what remains after the gaps: (900 - 20 × 4) / 5 = 164, and
                    // posters are 1.5 times as tall as wide.
                    val cellW = (gridW - 20.mpx * (columns - 1)) / columns
                    LazyVerticalGrid(
                        GridCells.Fixed(columns),
                        state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(20.mpx),
                        verticalArrangement = Arrangement.spacedBy(20.mpx),
                        contentPadding = PaddingValues(bottom = 32.mpx),
                    ) {
                        items(movies.itemCount, key = movies.itemKey { it.id }) { index ->
                            val m = movies[index] ?: return@items
                            // A long press opens the same options as Menu; the rating shows only
                            // when it is positive.
                            StagePoster(
                                m.name,
                                { open(m) },
                                cellW,
                                cellW * 1.5f,
                                Modifier.focusRequester(stepper.focus(index)).then(keys(m))
                                    .onFocusChanged { if (it.isFocused) vm.onMovieFocused(m) },
                                rating = m.rating?.takeIf { it > 0 }?.let { "★ ${it.vodRating()}" },
                                onLongClick = { menuFor.value = m },
                                progress = fractionOf(progress[m.id]),
                            ) { VodPosterArt(m.posterUrl, OwnTVIcon.MOVIES) }
                        }
                    }
                }
            }
        }
        // Shows the last focused film, or nothing before any film has been focused, with hints for
        // OK and Menu.
        VodDetailsCard(
            info = selected?.let(::movieInfo),
            actions = listOf(
                stringResource(R.string.content_key_select) to stringResource(R.string.movies_action_play),
                stringResource(R.string.content_key_menu) to stringResource(R.string.series_action_options),
            ),
            wide = true,
            modifier = Modifier.padding(start = maxWidth - outer - detW, top = 118.mpx, bottom = 32.mpx).width(detW).fillMaxHeight(),
        )
    }

    // Closing returns focus to the sort tool; picking a mode sets it, then closes.
    if (sortOpen.value) {
        val close = { sortOpen.value = false; runCatching { sortFocus.requestFocus() }; Unit }
        StagePopup(close, title = stringResource(R.string.series_sort_title), width = 520.mpx) {
            SettingsRepository.SortMode.entries.forEach { mode ->
                StageMenuItem(vodSortLabel(mode), { vm.setSortMode(mode); close() }, isSelected = mode == sortMode)
            }
        }
    }

    // A film counts as started only with a positive stored position; then Play reads Resume and a
    // Play from start action is added.
    menuFor.value?.let { m ->
        val close = { menuFor.value = null }
        val started = progress[m.id]?.takeIf { it.positionMs > 0 }
        val actions = buildList {
            // Play goes through play with resume on, so it starts at the position startPosition
            // finds, without the ASK prompt.
            add(MenuAction("play", stringResource(if (started != null) R.string.movies_action_resume else R.string.movies_action_play), OwnTVIcon.PLAY, 0) {
                close(); vm.play(m, onPlayed = played)
            })
            if (started != null) {
                add(MenuAction("play_from_start", stringResource(R.string.content_play_from_start), OwnTVIcon.REWIND, 0) {
                    close(); vm.play(m, resume = false, onPlayed = played)
                })
            }
            // The label follows whether the film is among the current favourite ids.
            add(MenuAction("favourite", stringResource(if (m.id in favoriteIds) R.string.content_remove_favourite else R.string.content_add_favourite), OwnTVIcon.FAVORITE, 1) {
                vm.toggleFavorite(m); close()
            })
            add(MenuAction("details", stringResource(R.string.movies_details), OwnTVIcon.INFO, 2) { close(); detailsFor.value = m })
        }
        // The options menu for the film, with its name, year and rating line and poster;
        // dismissing it clears menuFor.
        VodOptionsMenu(
            title = m.name,
            meta = vodLine(m.year, m.rating, null).takeIf { it.isNotBlank() },
            poster = m.posterUrl,
            anchorLeft = 0f,
            menuPosition = ContentMenu.SERIES,
            actions = actions,
            disabledIds = emptySet(),
            onDismiss = close,
        )
    }

    // Closing the details screen clears detailsFor.
    detailsFor.value?.let { m ->
        MediaDetailsScreen(MediaDetailsUi(title = m.name, posterUrl = m.posterUrl, meta = vodLine(m.year, m.rating, null), plot = m.plot)) { detailsFor.value = null }
    }

    // Resume plays at the offered position, Start over plays with resume off; each clears the
    // prompt first.
    resumePrompt.value?.let { (m, at) ->
        ResumeDialog(
            position = at,
            onResume = { resumePrompt.value = null; vm.play(m, at, onPlayed = played) },
            onStartOver = { resumePrompt.value = null; vm.play(m, resume = false, onPlayed = played) },
            onDismiss = { resumePrompt.value = null },
        )
    }
}

/**
 * Null when there is no progress or duration or position is not positive, so no bar is drawn;
 * otherwise the share is clamped to 0..1, so 30 minutes of 120 gives 0.25.
 */
private fun fractionOf(p: PlaybackProgressEntity?): Float? =
    p?.takeIf { it.durationMs > 0 && it.positionMs > 0 }?.let { (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }

/**
 * Maps a film to the fields of the details card.
 */
private fun movieInfo(m: MovieEntity) = VodTitleInfo(
    title = m.name,
    posterUrl = m.posterUrl,
    year = m.year,
    rating = m.rating,
    plot = m.plot,
)
