/*
 * The pages More shows beside its sheet: Settings (the settings groups, the pinned rows and the
 * search), Favourites, History and the playback error log. Pages that place their own first focus
 * hand More an entry through `registerEntry` and take it back when they leave.
 */
package tv.own.owntv.features.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.own.owntv.R
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.settingsGroups
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Settings: one row per settings group, the pinned rows, and the search as the last action. */
@Composable
fun SettingsPage(target: FocusRequester, pinnedCount: Int, onOpen: (Int?) -> Unit, onOpenSearch: () -> Unit) {
    // The quick-settings row comes first and carries the page's focus target; onOpen(null) opens
    // it, while onOpen(index) opens the group at that position of settingsGroups.
    PageColumn(stringResource(R.string.common_nav_settings)) {
        item {
            StageSettingRow(
                OwnTVIcon.STAR, stringResource(R.string.settings_quick),
                value = SettingValue.Opens("$pinnedCount"), onClick = { onOpen(null) },
                modifier = Modifier.focusRequester(target),
            )
        }
        // The index passed back is the group's position in settingsGroups, so reordering that list
        // changes what each row opens.
        settingsGroups.forEachIndexed { index, group ->
            item { StageSettingRow(group.icon, stringResource(group.title), value = SettingValue.Opens(null), onClick = { onOpen(index) }) }
        }
        // Search comes after every group, as the last row.
        item { StageSettingRow(OwnTVIcon.LIST, stringResource(R.string.settings_search), onClick = onOpenSearch) }
    }
}

/** Favourites: channels and movies play, a series opens. */
@Composable
fun FavouritesPage(
    vm: MoreCountsViewModel,
    registerEntry: ((() -> Boolean)?) -> Unit,
    onPlayChannel: (Long) -> Unit,
    onPlayMovie: (Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
) {
    // Recomposes with each new Favourites value from the view model.
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val first = remember { FocusRequester() }
    // An entry is offered only when some row exists; with zero favourites More gets null, since no
    // row would carry the first requester.
    EntryOf(first, registerEntry, favorites.total > 0)
    PageColumn(stringResource(R.string.content_category_favorites)) {
        // The empty line is added in place of rows; the three loops below then add nothing.
        if (favorites.total == 0) item { EmptyLine(stringResource(R.string.more_favourites_empty)) }
        // Counts rows in list order as the list is built; only row 0, of whatever kind, gets the
        // first requester, so with no channels the first movie takes it.
        var at = 0
        fun focusOf() = if (at++ == 0) Modifier.focusRequester(first) else Modifier
        favorites.channels.forEach { ch ->
            val m = focusOf()
            item { StageSettingRow(OwnTVIcon.LIVE_TV, ch.name, ch.number?.toString(), onClick = { onPlayChannel(ch.id) }, modifier = m) }
        }
        favorites.movies.forEach { movie ->
            val m = focusOf()
            item { StageSettingRow(OwnTVIcon.MOVIES, movie.name, movie.year?.toString(), onClick = { onPlayMovie(movie.id) }, modifier = m) }
        }
        favorites.series.forEach { show ->
            val m = focusOf()
            // Series rows carry the Opens marker and open the show instead of playing.
            item { StageSettingRow(OwnTVIcon.SERIES, show.name, show.year?.toString(), SettingValue.Opens(null), { onOpenSeries(show.id) }, m) }
        }
    }
}

/** History: OK plays an entry from where it stopped; hold OK on an episode opens its series. */
@Composable
fun HistoryPage(
    vm: MoreCountsViewModel,
    registerEntry: ((() -> Boolean)?) -> Unit,
    onClearHistory: () -> Unit,
    onPlayChannel: (Long) -> Unit,
    onPlayMovie: (Long, Long) -> Unit,
    onPlayEpisode: (Long, Long, Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
) {
    // The joined history from the view model, newest order as it gave it.
    val entries by vm.history.collectAsStateWithLifecycle()
    val first = remember { FocusRequester() }
    var confirmClear by remember { mutableStateOf(false) }
    // Always enabled, because the Clear button exists even when the history is empty, so the first
    // requester always has a target.
    EntryOf(first, registerEntry, true)
    // Picks the callback by kind: channels play live with no position, movies resume at their
    // stored position, episodes also pass their series id.
    val play: (HistoryEntry) -> Unit = { e ->
        when (e.type) {
            MediaType.LIVE -> onPlayChannel(e.itemId)
            MediaType.MOVIE -> onPlayMovie(e.itemId, e.positionMs)
            MediaType.SERIES -> onPlayEpisode(e.seriesId, e.itemId, e.positionMs)
        }
    }
    PageColumn(stringResource(R.string.content_category_history)) {
        item {
            // The Clear button takes the first focus; pressing it only raises the confirmation
            // below.
            StageButton(stringResource(R.string.more_clear_history), { confirmClear = true },
                Modifier.focusRequester(first).padding(bottom = 12.mpx), primary = false, height = 52.mpx, fontSize = 18)
        }
        if (entries.isEmpty()) item { EmptyLine(stringResource(R.string.more_history_empty)) }
        // Each key joins kind and id, for example MOVIE-42, so a movie and a channel with the same
        // id do not share a key.
        items(
            entries.size,
            ItemKeyLookup({ (it as HistoryEntry).let { e -> "${e.type}-${e.itemId}" } }, entries),
            ItemContentTypeLookup(DefaultContentType, entries),
        ) { index ->
            val entry = entries[index]
            Column {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
                    HistoryEntryThumbnail(entry)(false)
                    // A long press is wired only for episodes, opening their series; every other
                    // kind gets null.
                    StageSettingRow(
                        when (entry.type) {
                            MediaType.LIVE -> OwnTVIcon.LIVE_TV
                            MediaType.MOVIE -> OwnTVIcon.MOVIES
                            MediaType.SERIES -> OwnTVIcon.SERIES
                        },
                        entry.title, entry.detail,
                        onClick = PlayEntryAction(play, entry),
                        modifier = Modifier.weight(1f),
                        onLongClick = if (entry.type == MediaType.SERIES) ({ onOpenSeries(entry.seriesId) }) else null,
                    )
                }
                HistoryEntryProgress(entry)(false)
            }
        }
    }
    // The dialog overlays the page; both confirm and cancel reset the flag first, and only confirm
    // calls onClearHistory.
    if (confirmClear) {
        StageConfirm(
            stringResource(R.string.more_clear_history), stringResource(R.string.more_clear_history_body),
            stringResource(R.string.more_clear), { confirmClear = false; onClearHistory() }, { confirmClear = false },
            destructive = true,
        )
    }
}

/** The playback error log, newest first, and a Clear action. */
@Composable
fun ErrorLogPage(registerEntry: ((() -> Boolean)?) -> Unit, onChanged: () -> Unit) {
    val context = LocalContext.current
    // Used as a key of produceState: incrementing it reruns the read after a clear.
    var revision by remember { mutableStateOf(0) }
    // Starts as an empty list and reads the log file on the IO dispatcher, since readErrorLog
    // reads from disk.
    val errors by produceState(emptyList<PlaybackError>(), revision) {
        value = withContext(Dispatchers.IO) { context.readErrorLog() }
    }
    val scope = rememberCoroutineScope()
    val first = remember { FocusRequester() }
    // Always enabled, for the same reason as History: the Clear button is always present.
    EntryOf(first, registerEntry, true)
    // Built once and kept across recompositions; short date and short time in the default locale.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    PageColumn(stringResource(R.string.settings_playback_error_log)) {
        item {
            StageButton(stringResource(R.string.more_clear), {
                // The order matters: the file is deleted on IO before revision changes, so the
                // rerun read finds no file and yields an empty list, and only then is onChanged
                // called.
                scope.launch {
                    withContext(Dispatchers.IO) { context.clearErrorLog() }
                    revision++
                    onChanged()
                }
            }, Modifier.focusRequester(first).padding(bottom = 12.mpx), primary = false, height = 52.mpx, fontSize = 18)
        }
        if (errors.isEmpty()) item { EmptyLine(stringResource(R.string.more_error_log_empty)) }
        errors.forEach { e ->
            item {
                // The detail reads as formatted time, a dot, the message, then the URL on a second
                // line.
                StageSettingRow(OwnTVIcon.WARNING, e.title, "${format.format(Date(e.at))} · ${e.message}\n${e.url}")
            }
        }
    }
}

/** Hands More a way to focus [first] while this page is shown. */
@Composable
private fun EntryOf(first: FocusRequester, registerEntry: ((() -> Boolean)?) -> Unit, enabled: Boolean) {
    // Keyed on the requester and enabled, so a change of enabled registers again (null when
    // disabled), and leaving the page clears More's entry in onDispose.
    DisposableEffect(first, enabled) {
        // The entry reports whether focus moved; a requestFocus that throws, such as before the
        // target row is composed, becomes false through runCatching.
        registerEntry(if (enabled) ({ runCatching { first.requestFocus() }.getOrDefault(false) }) else null)
        onDispose { registerEntry(null) }
    }
}

/**
 * The frame of every page: a one-line title cut with an ellipsis, an 18 mpx gap, then a lazy list
 * across the width with rows 6 mpx apart.
 */
@Composable
private fun PageColumn(title: String, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Text(title, color = StageColors.text, style = stageText(32, 800), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(18.mpx))
        LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.mpx), content = content)
    }
}

/**
 * Muted text with padding, shown when a page has no rows.
 */
@Composable
private fun EmptyLine(text: String) {
    Text(text, Modifier.padding(16.mpx), color = StageColors.muted, style = stageText(18, 500))
}
