/*
 * The Live TV screen: the category column, the channel list under the header and its search row,
 * and the preview pane of the focused channel. The list's keys are ChannelKeyHandler's and
 * RailKeyHandler's; focus returns to a revealed (or the playing) channel through
 * focusChannelEffect. OK plays a channel and hands it to the caller's player; Menu or a long press
 * opens the channel's menu (favourite, catch-up, multiview).
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.live.ProviderTags
import tv.own.owntv.core.settings.SettingsRepository.SortMode
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.shownColor
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Reads all screen data from the LiveViewModel as lifecycle-aware state. UI-only state, such as
 * row focus requesters, the step in progress, the menu and jump dialogs and the channel last
 * focused per category, lives in remember slots, so it survives recomposition but not leaving the
 * screen. With lockedKey set, the category column is hidden and the category is fixed to that key.
 */
@Composable
fun LiveScreen(
    onOpenPlayer: (ChannelEntity) -> Unit,
    modifier: Modifier = Modifier,
    lockedKey: LiveKey? = null,
    railFocus: FocusRequester = remember { FocusRequester() },
    vm: LiveViewModel = koinViewModel(),
    onOpenMultiview: () -> Unit = {},
) {
    val railItems by vm.railItems.collectAsStateWithLifecycle()
    val railCounts by vm.railCounts.collectAsStateWithLifecycle()
    // Kept as a State rather than read through a delegate, so the effect, the helpers and the row
    // callbacks read the category current when they run rather than the one seen at composition.
    val selectedKeyState = vm.selectedKey.collectAsStateWithLifecycle()
    val query by vm.searchQuery.collectAsStateWithLifecycle()
    val sort by vm.sort.collectAsStateWithLifecycle()
    val favorites by vm.favoriteIds.collectAsStateWithLifecycle()
    val nowProgrammes by vm.nowProgrammes.collectAsStateWithLifecycle()
    val previewChannel by vm.previewChannel.collectAsStateWithLifecycle()
    val nowNext by vm.focusedNowNext.collectAsStateWithLifecycle()
    val reveal by vm.revealChannelId.collectAsStateWithLifecycle()
    // When the open-stream registry last refused a stream; any positive value sets
    // singleSessionBlocked on the preview pane.
    val budgetRefusedAt by koinInject<OpenStreamRegistry>().budgetRefusedAt.collectAsStateWithLifecycle()
    // Paged channels of the selected category. Slots can be null until their page loads, and the
    // row code renders nothing for them.
    val channels = vm.channels.collectAsLazyPagingItems()

    // Selects the category again whenever lockedKey changes; null leaves the choice to the user.
    LaunchedEffect(lockedKey) { lockedKey?.let(vm::selectCategory) }
    // The screen opens on the channel that plays.
    LaunchedEffect(Unit) { vm.playingChannel.value?.let(vm::revealChannel) }

    // selectedIndex is -1 when the selected key has no entry, for example while rail items are
    // still loading. The header then falls back to the key's string form.
    val (entries, groupsHeading) = liveCategoryEntries(railItems, railCounts)
    val selectedIndex = entries.indexOfFirst { it.item.key == selectedKeyState.value }
    val categoryListState = rememberLazyListState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Requesters by row index, created on demand by rowFocus and shared with the key handlers and
    // stepTo. A plain HashMap is used, so adding one does not cause recomposition.
    val rowRequesters = remember { HashMap<Int, FocusRequester>() }
    val listSearchFocus = remember { FocusRequester() }
    val scheduleFocus = remember { FocusRequester() }
    val searchEditing = remember { mutableStateOf(false) }
    val categoriesOpen = remember { mutableStateOf(false) }
    // The row a key-driven step is moving to, cleared by stepTo once it lands.
    val stepTarget = remember { mutableStateOf<Int?>(null) }
    // The running step, so a new key press can cancel the previous scroll-and-focus.
    val stepJob = remember { mutableStateOf<Job?>(null) }
    val contextChannel = remember { mutableStateOf<ChannelEntity?>(null) }
    val contextChannelId = remember { mutableStateOf(-1L) }
    val jumpChannel = remember { mutableStateOf<ChannelEntity?>(null) }
    // The channel last focused in each category, written by the rows' onFocus, so coming back to a
    // category restores focus to that channel.
    val perCategoryChannelIds = remember { mutableStateMapOf<LiveKey, Long>() }
    val rememberLive = remember { mutableStateOf(true) }

    // A revealed channel (or the one remembered for a category chosen) gets the focus once the list holds it.
    LaunchedEffect(reveal, selectedKeyState.value) {
        // An explicit reveal wins over the per-category memory; with neither there is nothing to
        // focus.
        val target = reveal ?: perCategoryChannelIds[selectedKeyState.value] ?: return@LaunchedEffect
        // Suspends until the loaded snapshot contains the target, since paging may not have loaded
        // its page yet. If it never appears, the effect stays suspended until reveal or the
        // category changes.
        val ids = snapshotFlow { channels.itemSnapshotList.items.map { it.id } }.first { target in it }
        // Returns without focusing when playingRowIndex finds no row.
        val idx = playingRowIndex(ids, target) ?: return@LaunchedEffect
        focusChannelEffect(
            target, channels, true, vm, perCategoryChannelIds, listState, idx, rememberLive, selectedKeyState,
            rowRequesters, rowFocus(rowRequesters, 0),
        )
        // Only an explicit reveal is reported back to the view model; focus restored from the
        // category memory is not.
        if (reveal != null) vm.onRevealed()
    }

    Row(modifier.fillMaxSize().padding(start = 24.mpx, top = 28.mpx, end = 28.mpx), horizontalArrangement = Arrangement.spacedBy(24.mpx)) {
        if (lockedKey == null) {
            // Moving right from the column focuses the first visible channel row, or the search
            // field when the list is empty.
            LiveCategories(
                entries = entries,
                selectedIndex = selectedIndex,
                groupsHeading = groupsHeading,
                sheet = false,
                listState = categoryListState,
                onSelect = { vm.selectCategory(entries[it].item.key) },
                onLongSelect = {},
                onNavigateRight = { scope.launch { focusFirstRow(listState, rowRequesters, listSearchFocus, channels.itemCount) } },
                modifier = Modifier.width(360.mpx).fillMaxHeight(),
                focusRequester = railFocus,
            )
        }
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.mpx)) {
            val category = entries.getOrNull(selectedIndex)?.label ?: selectedKeyState.value.toString()
            LiveHeader(category = category, count = channels.itemCount, showChevron = lockedKey != null)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
                // The search field's key handling shares the step state, the requesters and the
                // rail focus with the rows' handlers, so the field and the list move focus through
                // the same state.
                val keys = RailKeyHandler(
                    channels, lockedKey, true, this, searchEditing, scope, stepTarget, stepJob, listState, rowRequesters,
                    railFocus, categoriesOpen,
                )
                StageSearchField(
                    value = query,
                    onValueChange = remember(vm) { SearchQueryCallback(vm) },
                    placeholder = stringResource(R.string.live_search_channels),
                    modifier = Modifier.weight(1f).focusRequester(listSearchFocus).onPreviewKeyEvent(keys),
                    height = 52.mpx,
                    onEditingChange = { searchEditing.value = it },
                )
                StageButton(
                    text = stringResource(sortLabel(sort)),
                    onClick = remember(vm) { SortToggleCallback(vm) },
                    primary = false,
                    height = 52.mpx,
                    fontSize = 17,
                    compact = true,
                )
            }
            // Shown above the list, which is then empty.
            if (channels.itemCount == 0) {
                Text(stringResource(R.string.live_no_channels), color = StageColors.muted, style = stageText(20, 500))
            }
            LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
                // Keyed by channel id, so focus and scroll follow a channel when the list
                // reorders, for example after a sort change.
                items(count = channels.itemCount, key = channels.itemKey { it.id }) { index ->
                    val channel = channels[index] ?: return@items
                    val now = nowProgrammes[channel.id]
                    val keys = ChannelKeyHandler(
                        channel, lockedKey, true, this, index, channels, contextChannel, contextChannelId, railFocus,
                        categoriesOpen, scheduleFocus, stepTarget, listSearchFocus, stepJob, scope, listState, rowRequesters,
                    )
                    // Focusing a row updates the preview and records the channel for the current
                    // category. OK makes sure the channel is playing before handing it to the
                    // player.
                    LiveStageRow(
                        channel = channel,
                        name = remember(channel.name) { ProviderTags.parse(channel.name) },
                        now = now,
                        nowTitle = now?.title,
                        isFavorite = channel.id in favorites,
                        showNumber = true,
                        mark = null,
                        onFocus = {
                            vm.onChannelFocused(channel)
                            perCategoryChannelIds[selectedKeyState.value] = channel.id
                        },
                        onClick = {
                            vm.ensurePlaying(channel)
                            onOpenPlayer(channel)
                        },
                        onLongClick = { contextChannel.value = channel },
                        modifier = Modifier.focusRequester(rowFocus(rowRequesters, index)).onPreviewKeyEvent(keys),
                    )
                }
            }
        }
        // onBackToList focuses the previewed channel's row, or row 0 when that channel is not in
        // the loaded snapshot, because indexOfFirst gives -1. A failing requestFocus, such as one
        // for a requester not attached to a visible row, is swallowed.
        LiveStagePane(
            channel = previewChannel,
            channelName = previewChannel?.let { ProviderTags.parse(it.name).name },
            nowNext = nowNext,
            previewEngine = vm.previewEngine,
            showVideo = true,
            singleSessionBlocked = budgetRefusedAt > 0,
            scheduleFocus = scheduleFocus,
            onOpenProgramme = {
                previewChannel?.let {
                    vm.ensurePlaying(it)
                    onOpenPlayer(it)
                }
            },
            onBackToList = {
                val at = channels.itemSnapshotList.items.indexOfFirst { it.id == previewChannel?.id }
                runCatching { rowFocus(rowRequesters, at.coerceAtLeast(0)).requestFocus() }
            },
            modifier = Modifier.width(620.mpx),
        )
    }

    // The menu shows while contextChannel is set. A long press sets it, and dismissing clears it,
    // which every action does through onDismiss.
    contextChannel.value?.let { channel ->
        LiveChannelMenu(
            channel = channel,
            favorite = channel.id in favorites,
            vm = vm,
            onCatchup = {
                vm.ensurePlaying(channel)
                jumpChannel.value = channel
            },
            onDismiss = { contextChannel.value = null },
            onOpenMultiview = onOpenMultiview,
        )
    }
    // programmeStartMinutes is the whole minutes since the current programme started: a start 37.5
    // minutes ago gives 37 because the division truncates. It is null when no programme is known
    // for the channel.
    jumpChannel.value?.let { channel ->
        // The channel plays already (the menu started it), so the options are its archive's.
        CatchupJumpDialog(
            options = vm.currentJumpOptions(),
            programmeStartMinutes = nowProgrammes[channel.id]?.let { ((System.currentTimeMillis() - it.startMs) / 60_000).toInt() },
            onJump = {
                jumpChannel.value = null
                vm.jumpBackTo(it)
                onOpenPlayer(channel)
            },
            onDismiss = { jumpChannel.value = null },
        )
    }
}

/**
 * The when covers every SortMode, so a new mode will not compile until it gets a label here.
 */
private fun sortLabel(sort: SortMode): Int = when (sort) {
    SortMode.PROVIDER -> R.string.live_sort_provider
    SortMode.RECENT -> R.string.live_sort_recent
    SortMode.NAME_ASC -> R.string.live_sort_name_asc
    SortMode.NAME_DESC -> R.string.live_sort_name_desc
}

/**
 * Used when moving right from the category column. It focuses the first visible row, or the search
 * field when there are no channels.
 */
private suspend fun focusFirstRow(state: LazyListState, rowRequesters: HashMap<Int, FocusRequester>, search: FocusRequester, count: Int) {
    if (count == 0) {
        runCatching { search.requestFocus() }
        return
    }
    val first = state.firstVisibleItemIndex
    // Waits one frame so that a row composed just now has attached its focus requester before it
    // is asked for focus.
    withFrameNanos { }
    runCatching { rowFocus(rowRequesters, first).requestFocus() }
}

/** The channel's menu: favourite, catch-up when it has an archive, and the multiview selection. */
@Composable
private fun LiveChannelMenu(
    channel: ChannelEntity,
    favorite: Boolean,
    vm: LiveViewModel,
    onCatchup: () -> Unit,
    onDismiss: () -> Unit,
    onOpenMultiview: () -> Unit,
) {
    val selection by vm.multiviewSelection.collectAsStateWithLifecycle()
    StagePopup(onDismiss = onDismiss, title = channel.name) {
        // Each action closes the menu after it runs.
        LiveMenuRow(stringResource(if (favorite) R.string.content_remove_favourite else R.string.content_add_favourite), null) {
            vm.toggleFavorite(channel)
            onDismiss()
        }
        if (channel.catchup) {
            // Dismisses the menu before onCatchup, so the jump dialog opens with the menu already
            // gone.
            LiveMenuRow(stringResource(R.string.live_watch_from_earlier), liveScreenCatchupIconLambda) {
                onDismiss()
                onCatchup()
            }
        }
        val selected = selection.any { it.id == channel.id }
        LiveMenuRow(stringResource(if (selected) R.string.live_multiview_remove else R.string.live_multiview_add), null) {
            vm.toggleMultiviewSelection(channel)
            onDismiss()
        }
        // The entry that opens multiview appears only when at least one channel is selected, and
        // its label carries the selection count.
        if (selection.isNotEmpty()) {
            LiveMenuRow(stringResource(R.string.live_multiview_open, selection.size), null) {
                onDismiss()
                onOpenMultiview()
            }
        }
    }
}

/** A popup row with an optional leading slot that gets the focused flag. */
@Composable
private fun LiveMenuRow(title: String, leading: (@Composable RowScope.(Boolean) -> Unit)?, onClick: () -> Unit) {
    // StageSurface passes its focused flag to the content, and it is forwarded to the leading slot
    // so an icon can change with focus.
    StageSurface(onClick = onClick, radius = 16.mpx, modifier = Modifier.fillMaxWidth().height(60.mpx), contentAlignment = Alignment.CenterStart) { focused ->
        Row(Modifier.padding(horizontal = 16.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx), verticalAlignment = Alignment.CenterVertically) {
            leading?.invoke(this, focused)
            Text(title, style = stageText(19, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Where to play the playing channel's archive from: the programme's start, or [options] minutes
 * back. [onJump] gets the minutes.
 */
@Composable
fun CatchupJumpDialog(options: List<Int>, programmeStartMinutes: Int?, onJump: (Int) -> Unit, onDismiss: () -> Unit) {
    StagePopup(onDismiss = onDismiss, title = stringResource(R.string.live_jump_title)) {
        // The programme-start row needs both a known start and an archive, meaning non-empty
        // options. With no options, only the unavailable message shows.
        if (programmeStartMinutes != null && options.isNotEmpty()) {
            LiveMenuRow(stringResource(R.string.live_jump_programme_start), catchupJumpIconLambda) { onJump(programmeStartMinutes) }
        }
        options.forEach { minutes ->
            LiveMenuRow(stringResource(R.string.live_jump_minutes, minutes), clockJumpIconLambda) { onJump(minutes) }
        }
        if (options.isEmpty()) {
            Text(stringResource(R.string.live_catchup_unavailable), color = StageColors.muted, style = stageText(18, 500))
        }
    }
}

/** A playlist's chip beside a channel name: its label (and language), tinted with its colour. */
@Composable
fun PlaylistChip(label: String, lang: String?, colorValue: Long?, selected: Boolean) {
    val color = PlaylistMark(label, lang, colorValue).shownColor
    // A selected chip fills with the full colour and uses the wash text colour. An unselected chip
    // uses a 22% tint with text in the colour itself.
    Box(
        Modifier
            .background(if (selected) color else color.copy(alpha = 0.22f), RoundedCornerShape(8.mpx))
            .padding(horizontal = 8.mpx, vertical = 2.mpx),
    ) {
        // A null language is left out, so "News" and "EN" give "News · EN" and "News" alone gives
        // "News".
        Text(
            listOfNotNull(label, lang).joinToString(" · "),
            color = if (selected) StageColors.wash else color,
            style = stageText(13, 800),
            maxLines = 1,
        )
    }
}

/** The focus requester of the channel row [idx], made when first asked for. */
internal fun rowFocus(rowRequesters: HashMap<Int, FocusRequester>, idx: Int): FocusRequester =
    rowRequesters.getOrPut(idx) { FocusRequester() }

/**
 * Moves the list's focus to row [target]: scrolls it into view when it is not, then focuses it.
 * A newer step cancels this one; [stepTargetState] holds the row while the step runs.
 */
internal fun stepTo(
    coroutineScope: CoroutineScope,
    stepTargetState: MutableState<Int?>,
    stepJobState: MutableState<Job?>,
    state: LazyListState,
    channels: LazyPagingItems<ChannelEntity>,
    rowRequesters: HashMap<Int, FocusRequester>,
    target: Int,
): Job {
    // Cancels an unfinished step, so rapid key presses do not race and the newest target wins.
    stepJobState.value?.cancel()
    stepTargetState.value = target
    // Reading the item asks paging to load around it.
    if (target < channels.itemCount) channels[target]
    // Scrolls only when the target row is not laid out. It then waits a frame so the row's
    // requester is attached before focus is requested.
    val job = coroutineScope.launch {
        if (state.layoutInfo.visibleItemsInfo.none { it.index == target }) state.scrollToItem(target)
        withFrameNanos { }
        runCatching { rowFocus(rowRequesters, target).requestFocus() }
        // Clears the target only if it is still the one this step set.
        if (stepTargetState.value == target) stepTargetState.value = null
    }
    // The job is stored for the next step to cancel and returned so callers can wait on it.
    stepJobState.value = job
    return job
}
