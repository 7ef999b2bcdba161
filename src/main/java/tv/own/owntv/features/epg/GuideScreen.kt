/*
 * The TV guide (MainSection.EPG): each channel with its programmes from the imported guide, a
 * search over channel names and programme titles, and a category filter. A programme opens its
 * channel; a past one on a channel with an archive plays from catch-up.
 */
package tv.own.owntv.features.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.features.home.ChannelPlate
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.format.rememberSystemTimeFormatter
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageMenu
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Collects the guide state from `EpgViewModel` and draws the search, refresh and category bar
 * above one row per channel. Choosing a programme calls `onCatchup` when it falls inside the
 * channel's archive. Any other programme calls `onWatchChannel` with its channel.
 */
@Composable
fun GuideScreen(
    onWatchChannel: (ChannelEntity) -> Unit,
    onCatchup: (ChannelEntity, EpgProgrammeEntity) -> Unit,
    modifier: Modifier = Modifier,
    vm: EpgViewModel = koinViewModel(),
) {
    // Rows arrive already filtered by the view model's query and category.
    val rows by vm.rows.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    val categories by vm.categories.collectAsStateWithLifecycle()
    val categoryFilter by vm.categoryFilter.collectAsStateWithLifecycle()
    val tuned by vm.tunedChannelId.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val formatTime = rememberSystemTimeFormatter()

    // Keyed on the tuned id and on whether any rows exist, not on every rows update. Typing in the
    // search therefore does not jump back to the tuned channel. If the tuned id is set before the
    // rows load, the lookup first finds nothing. Once rows arrive, the key flips to true and the
    // effect runs again and scrolls.
    LaunchedEffect(tuned, rows.isNotEmpty()) {
        val at = rows.indexOfFirst { it.channel.id == tuned }
        // When the tuned channel is filtered out, the index is -1 and the list stays where it is.
        if (at >= 0) listState.scrollToItem(at)
    }

    Column(modifier.fillMaxSize().padding(start = 32.mpx, top = 28.mpx, end = 32.mpx), verticalArrangement = Arrangement.spacedBy(16.mpx)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.mpx)) {
            Text(stringResource(R.string.guide_title), color = StageColors.text, style = stageText(40, 800), maxLines = 1)
            // Each keystroke goes straight into the view model's query, which recomputes `rows`.
            StageSearchField(value = query, onValueChange = vm::setQuery, placeholder = stringResource(R.string.guide_search), modifier = Modifier.weight(1f))
            // The refresh runs in the view model's scope, so leaving the screen does not cancel
            // it.
            StageButton(stringResource(R.string.guide_refresh), onClick = vm::refreshGuide, primary = false, height = 52.mpx, fontSize = 17, compact = true)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.mpx)) {
            // The fixed key "all" cannot clash with the category items, whose keys are their ids.
            item(key = "all") {
                // The filled style marks the active filter: this button when no category is set,
                // otherwise the matching category.
                StageButton(stringResource(R.string.content_epg_all), { vm.setCategoryFilter(null) }, primary = categoryFilter == null, height = 44.mpx, fontSize = 16, compact = true)
            }
            items(categories, key = { it.id }) { category ->
                StageButton(category.name, { vm.setCategoryFilter(category.id) }, primary = categoryFilter == category.id, height = 44.mpx, fontSize = 16, compact = true)
            }
        }
        // The message also shows when the query or category matches nothing, not only when no
        // guide is loaded.
        if (rows.isEmpty()) Text(stringResource(R.string.guide_empty), color = StageColors.muted, style = stageText(20, 500))
        // `weight(1f)` gives the list the rest of the column's height, so it scrolls inside the
        // screen instead of growing past it.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(10.mpx)) {
            items(rows, key = { it.channel.id }) { row ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
                    ChannelPlate(row.channel, Modifier.size(96.mpx, 64.mpx))
                    Text(
                        listOfNotNull(row.channel.number?.toString(), row.channel.name).joinToString("  "),
                        modifier = Modifier.width(220.mpx),
                        color = StageColors.text,
                        style = stageText(19, 700),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
                        items(row.programmes, key = { it.id }) { programme ->
                            val now = System.currentTimeMillis()
                            // A programme is archived when the channel offers catch-up, the
                            // programme has already ended, and it started no longer ago than the
                            // archive window. A programme still running fails the `stopMs` test
                            // and opens the live channel instead.
                            val archived = row.channel.catchup && programme.stopMs <= now &&
                                programme.startMs >= now - LiveViewModel.ARCHIVE_WINDOW_MS
                            GuideCell(
                                title = programme.title,
                                time = stringResource(R.string.content_epg_time_range, formatTime(programme.startMs), formatTime(programme.stopMs)),
                                onAir = programme.startMs <= now && now < programme.stopMs,
                                archived = archived,
                                onClick = { if (archived) onCatchup(row.channel, programme) else onWatchChannel(row.channel) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed-size programme tile, tinted when on air and marked with the catch-up icon when archived.
 */
@Composable
private fun GuideCell(title: String, time: String, onAir: Boolean, archived: Boolean, onClick: () -> Unit) {
    StageSurface(
        onClick = onClick,
        radius = 14.mpx,
        modifier = Modifier.width(320.mpx).height(72.mpx),
        contentModifier = Modifier.background(if (onAir) StageColors.ink.copy(alpha = 0.12f) else StageColors.controlFill),
    ) {
        Column(Modifier.padding(horizontal = 14.mpx, vertical = 8.mpx)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.mpx)) {
                // The catch-up icon appears only on programmes the click would play from the
                // archive.
                if (archived) OwnTVIcon(OwnTVIcon.CATCHUP, StageColors.muted, Modifier.size(16.mpx))
                Text(time, color = StageColors.muted, style = stageText(14, 600), maxLines = 1)
            }
            Text(title, style = stageText(17, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A menu that opens over the screen at ([anchorLeft] mpx, [anchorTop]), at most [menuMaxHeight]
 * tall and scrolling beyond it. Back or a press outside calls [onDismiss].
 */
@Composable
fun GuideMenuHost(anchorLeft: Float, anchorTop: Dp, menuMaxHeight: Dp, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // `anchorLeft` is a plain number in mpx units and goes through `.mpx` before conversion, while
    // `anchorTop` is already a Dp. Both are rounded to pixels because a popup offset is given in
    // pixels.
    val offset = with(LocalDensity.current) { IntOffset(anchorLeft.mpx.roundToPx(), anchorTop.roundToPx()) }
    // A focusable popup takes key input, so Back and presses outside reach `onDismiss`.
    Popup(offset = offset, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        // `heightIn` comes before `verticalScroll`, so the menu's visible height is capped at
        // `menuMaxHeight` and longer content scrolls inside that height.
        StageMenu(Modifier.width(360.mpx).heightIn(max = menuMaxHeight).verticalScroll(rememberScrollState()), content)
    }
}
