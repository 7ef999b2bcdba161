/*
 * Draws and drives the episode section of the series screen. The grid and list renderers show the
 * same visible episodes with their progress and watched state. Each item gets its modifier from an
 * epModifierFor callback, which is where episodeItemModifier attaches focus requesters and the
 * Menu-key handler. Pressing Menu stores the episode in contextEpisodeId and contextEpisode. Each
 * context-menu action clears contextEpisode before it calls into SeriesViewModel. jumpToEpisode
 * and currentEpisodeIndex let a caller move the context highlight by index, and they use whichever
 * lazy state matches the active layout.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.theme.mpx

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
            val meta = seasonMeta.value?.get(ep.episodeNum)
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
                episodeNumber = ep.episodeNum,
                title = epName(ep, index),
                subtitle = epName(ep, index),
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
            val meta = seasonMeta.value?.get(ep.episodeNum)
            val completed = completedIds.value
            val progressMap = episodeProgress.value
            // Unlike the grid, the row has no duration-based fallback, so an episode that is
            // neither completed nor in episodeProgress shows 0. It only loads a still image when
            // metadataMode has enrich set.
            EpisodeListRow(
                episodeNumber = ep.episodeNum,
                title = epName(ep, index),
                subtitle = epName(ep, index),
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
    cacheForEp: MetadataCacheEntity?,
    metadataMode: MetadataMode,
    contextEpisode: MutableState<EpisodeEntity?>,
    detailsEpisode: MutableState<EpisodeEntity?>,
) {
    // Details open only when enrichment is on and a cache row exists for this episode. Otherwise
    // nothing changes, and the context menu stays open because contextEpisode is not cleared.
    if (metadataMode.enrich && cacheForEp != null) {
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
