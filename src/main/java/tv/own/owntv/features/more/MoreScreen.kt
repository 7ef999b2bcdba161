/*
 * Lays out the More screen: a glass sheet of section rows on the left and, to its right, the page
 * for the section held in `selected`. Focus moves between the two halves in three ways.
 * `enterPage` either calls the entry a page registered or focuses the shared `pageTarget`.
 * `backToSheet` returns focus to the selected row. An optional host hook lets outside code focus
 * that row. Counts shown on the rows come from `MoreCountsViewModel` flows, plus an error-log
 * count read on the IO dispatcher.
 */
package tv.own.owntv.features.more

import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.features.settings.BackupScreen
import tv.own.owntv.features.settings.DeveloperScreen
import tv.own.owntv.features.settings.LocalSyncScreen
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.features.shell.components.RailAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButtonText
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageGroupItem
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * More: a sheet of sections on the left and the selected section's page on the right.
 */
@Composable
fun MoreScreen(
    profileName: String,
    playlistLabel: String,
    avatarId: Int,
    avatarPath: String,
    onSwitchProfile: () -> Unit,
    onPickAvatar: () -> Unit,
    onOpenSettings: (dev: Int?, focusDev: Boolean) -> Unit,
    onPlayChannel: (Long) -> Unit,
    onPlayMovie: (Long, Long) -> Unit,
    onPlayEpisode: (Long, Long, Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
    onChildFocused: () -> Unit,
    onEntryHook: (((() -> Boolean) -> Unit))? = null,
    restoreFocus: Boolean = false,
    onRestored: () -> Unit = {},
    modifier: Modifier = Modifier,
    vm: MoreCountsViewModel = koinViewModel(),
    settingsVm: SettingsViewModel = koinViewModel(),
) {
    // Saved across recreation and starts on SETTINGS; every other piece of focus state below is
    // keyed to this value.
    var selected by rememberSaveable { mutableStateOf(MoreItem.SETTINGS) }
    // About has no page of its own; it falls back to Settings.
    LaunchedEffect(selected) { if (selected == MoreItem.ABOUT) selected = MoreItem.SETTINGS }
    // Holds one requester for every MoreItem entry, including those without a sheet row, so
    // `getValue(selected)` cannot miss a key.
    val itemFocus = remember { MoreItem.entries.associateWith { FocusRequester() } }
    // Shared root target for the pages that take a focusRequester (Settings, Backup, Local sync,
    // Developer) rather than registering an entry.
    val pageTarget = remember { FocusRequester() }
    // Pages that place their own first focus register an entry here.
    var pageEntry by remember { mutableStateOf<(() -> Boolean)?>(null) }
    // Set by the page box's focus listener and gates the BackHandler, so Back is only intercepted
    // while focus is inside the page.
    var pageFocused by remember { mutableStateOf(false) }
    // Use the page's registered entry, else focus the page root.
    val enterPage: () -> Boolean = remember {
        {
            // A registered entry's result is returned as-is, even false; the root fallback runs
            // only when no entry exists, and an exception from requestFocus counts as false.
            pageEntry?.invoke() ?: runCatching { pageTarget.requestFocus() }.getOrDefault(false)
        }
    }
    // Rebuilt when `selected` changes so it targets the current row; a failed request is swallowed
    // and nothing is reported.
    val backToSheet = remember(itemFocus, selected) {
        { runCatching { itemFocus.getValue(selected).requestFocus() }; Unit }
    }
    // Re-choosing the current row leaves `pageEntry` untouched, so the already-shown page keeps
    // its registered entry.
    val choose: (MoreItem) -> Unit = remember(selected) {
        {
            if (it != selected) {
                selected = it
                pageEntry = null // the new page registers its own entry
            }
        }
    }

    // Hands the host a callback that focuses the selected row and reports success. `selected` is
    // read when the callback runs, not when it is handed over.
    DisposableEffect(onEntryHook) {
        onEntryHook?.invoke { runCatching { itemFocus.getValue(selected).requestFocus() }.getOrDefault(false) }
        onDispose { }
    }

    // Runs only when `restoreFocus` turns true. It tries the page first and falls back to the
    // sheet row if the page takes no focus, then calls `onRestored` whether or not focus moved.
    LaunchedEffect(restoreFocus) {
        if (!restoreFocus) return@LaunchedEffect
        // Wait two frames so the page is laid out before moving focus.
        withFrameNanos {}
        withFrameNanos {}
        if (!enterPage()) runCatching { itemFocus.getValue(selected).requestFocus() }
        onRestored()
    }
    // Back from inside the page returns focus to the sheet row; with focus in
    // the sheet the handler is disabled and the press falls through.
    BackHandler(enabled = pageFocused) { backToSheet() }

    // These collections pause while the lifecycle is below STARTED, so the row counts refresh on
    // return.
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    val sync by vm.sync.collectAsStateWithLifecycle()
    val lastBackup by vm.lastBackup.collectAsStateWithLifecycle()
    val playlistCount by vm.playlistCount.collectAsStateWithLifecycle()
    val pinned by settingsVm.quickPinnedKeys.collectAsStateWithLifecycle()
    val appContext = LocalContext.current
    // Bumped by the error-log page; each bump is a new produceState key, which makes it re-read
    // the count.
    var errorLogRevision by remember { mutableIntStateOf(0) }
    // Shows 0 until the first read finishes.
    val errorLogSize by produceState(initialValue = 0, errorLogRevision) {
        // Read the count off the main thread.
        value = withContext(Dispatchers.IO) { appContext.errorLogCount() }
    }

    // Right from the avatar goes to Switch beside it rather than into the page.
    var avatarFocused by remember { mutableStateOf(false) }

    // Reports focus anywhere inside the screen, sheet or page, to the host.
    Box(modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) onChildFocused() }) {
        // Focus entering the sheet always lands on the selected row. A Right press away from the
        // avatar is consumed only if `enterPage` succeeds; otherwise normal focus search handles
        // it. Key-up events and other keys are never consumed here.
        Column(
            Modifier.padding(start = 24.mpx, top = 24.mpx, bottom = 24.mpx)
                .width(440.mpx).fillMaxHeight()
                .stageGlass(32.mpx, true)
                .padding(horizontal = 16.mpx, vertical = 26.mpx)
                .focusProperties { onEnter = { runCatching { itemFocus.getValue(selected).requestFocus() } } }
                .onPreviewKeyEvent { event ->
                    event.type == KeyEventType.KeyDown &&
                        event.key == Key.DirectionRight &&
                        !avatarFocused &&
                        enterPage()
                }
                .focusGroup(),
        ) {
            ProfileRow(profileName, playlistLabel, playlistCount, avatarId, avatarPath, onSwitchProfile, onPickAvatar,
                Modifier.onFocusChanged { avatarFocused = it.isFocused })
            // Each row passes the section to `choose` and flags itself selected when it matches
            // `selected`. Some rows also show a trailing value.
            StageGroupItem(
                stringResource(R.string.common_nav_settings), OwnTVIcon.SETTINGS, { choose(MoreItem.SETTINGS) },
                Modifier.focusRequester(itemFocus.getValue(MoreItem.SETTINGS)),
                selected = selected == MoreItem.SETTINGS,
            )
            GroupLabel(stringResource(R.string.more_group_your_things))
            StageGroupItem(stringResource(R.string.content_category_favorites), OwnTVIcon.FAVORITE, { choose(MoreItem.FAVORITES) },
                Modifier.focusRequester(itemFocus.getValue(MoreItem.FAVORITES)),
                "${favorites.total}",
                selected = selected == MoreItem.FAVORITES)
            StageGroupItem(stringResource(R.string.content_category_history), OwnTVIcon.HISTORY, { choose(MoreItem.HISTORY) },
                Modifier.focusRequester(itemFocus.getValue(MoreItem.HISTORY)), "${history.size}", selected = selected == MoreItem.HISTORY)
            GroupLabel(stringResource(R.string.more_group_keep_safe))
            // Shows the last backup's time in minute steps, or "never" with the warning style when
            // no backup is recorded.
            StageGroupItem(stringResource(R.string.settings_backup_restore), OwnTVIcon.DOWNLOADS, { choose(MoreItem.BACKUP) },
                Modifier.focusRequester(itemFocus.getValue(MoreItem.BACKUP)),
                lastBackup?.let { relativeShort(it.at) } ?: stringResource(R.string.common_never),
                warn = lastBackup == null,
                selected = selected == MoreItem.BACKUP)
            // The trailing text only mirrors whether local sync is listening; it does not toggle
            // it.
            StageGroupItem(stringResource(R.string.local_sync_title), OwnTVIcon.PHONE, { choose(MoreItem.LOCAL_SYNC) },
                Modifier.focusRequester(itemFocus.getValue(MoreItem.LOCAL_SYNC)),
                stringResource(if (sync.listening) R.string.common_on else R.string.common_off),
                selected = selected == MoreItem.LOCAL_SYNC)
            GroupLabel(stringResource(R.string.settings_app_group))
            // Shows the produced error-log count, which starts at 0 until the IO read returns.
            StageGroupItem(stringResource(R.string.settings_playback_error_log), OwnTVIcon.WARNING, { choose(MoreItem.ERROR_LOG) },
                Modifier.focusRequester(itemFocus.getValue(MoreItem.ERROR_LOG)),
                "$errorLogSize",
                selected = selected == MoreItem.ERROR_LOG)
            // A static, non-focusable version line.
            Row(
                Modifier.fillMaxWidth().height(64.mpx).padding(horizontal = 16.mpx),
                horizontalArrangement = Arrangement.spacedBy(16.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OwnTVIcon(OwnTVIcon.INFO, StageColors.muted, Modifier.size(23.mpx))
                Text(stringResource(R.string.panel_version_number), Modifier.weight(1f),
                    color = StageColors.itemText, style = stageText(20, 700))
                Text(stringResource(R.string.panel_version_value, "5.2.1"), color = StageColors.dim,
                    style = stageText(17, 700))
            }
            // Takes up the remaining height so the key hints sit at the bottom of the sheet.
            Spacer(Modifier.weight(1f))
            StageKeyHints(listOf(stringResource(R.string.common_ok) to stringResource(R.string.content_key_select),
                "▶" to stringResource(R.string.content_key_enter),
                stringResource(R.string.common_back) to stringResource(R.string.content_key_menu)),
                Modifier.padding(start = 14.mpx), 15)
        }
        // Starts at 520 mpx, past the sheet's 24 mpx margin plus 440 mpx width, leaving a 56 mpx
        // gap. Its focus state drives `pageFocused`.
        Box(
            Modifier.padding(start = 520.mpx, top = 128.mpx, end = 64.mpx).fillMaxSize()
                .onFocusChanged { pageFocused = it.hasFocus },
            contentAlignment = Alignment.TopStart,
        ) {
            when (selected) {
                // A row pick opens settings with that value and `focusDev` false. The trailing
                // lambda opens settings with null and `focusDev` true.
                MoreItem.SETTINGS -> SettingsPage(pageTarget, pinned.size, { onOpenSettings(it, false) }) {
                    onOpenSettings(null, true)
                }
                // Favourites registers its own entry through the setter. The movie callback is
                // forwarded with 0L as its second argument.
                MoreItem.FAVORITES -> FavouritesPage(vm, { pageEntry = it }, onPlayChannel, { onPlayMovie(it, 0L) }, onOpenSeries)
                MoreItem.HISTORY -> HistoryPage(
                    vm,
                    { pageEntry = it },
                    settingsVm::clearWatchHistory,
                    onPlayChannel,
                    onPlayMovie,
                    onPlayEpisode,
                    onOpenSeries,
                )
                MoreItem.BACKUP -> BackupScreen(modifier = Modifier.fillMaxSize(), focusRequester = pageTarget)
                MoreItem.LOCAL_SYNC -> LocalSyncScreen(modifier = Modifier.fillMaxSize(), focusRequester = pageTarget)
                // The second lambda bumps the revision so the sheet's error-log count is read
                // again.
                MoreItem.ERROR_LOG -> ErrorLogPage(
                    { pageEntry = it },
                    { errorLogRevision++ },
                )
                // Renders nothing for the frame before the LaunchedEffect above switches
                // `selected` to SETTINGS.
                MoreItem.ABOUT -> Unit // resolves to Settings
                // The requester sits on a focus group around the developer page, so entering the
                // page moves focus to a child inside it. The page gets `backToSheet` to hand focus
                // back.
                MoreItem.DEVELOPER -> Box(Modifier.focusRequester(pageTarget).focusGroup()) {
                    DeveloperScreen(backToSheet)
                }
            }
        }
    }
}

/**
 * Builds a profile row: a round focusable avatar that calls `onPickAvatar`, the name and a "label,
 * separator, N playlists" line, and a switch button that calls `onSwitch`.
 */
@Composable
private fun ProfileRow(name: String, playlistLabel: String, playlists: Int, avatarId: Int, avatarPath: String, onSwitch: () -> Unit, onPickAvatar: () -> Unit, avatarModifier: Modifier) {
    Row(Modifier.fillMaxWidth().padding(start = 14.mpx, top = 4.mpx, end = 14.mpx, bottom = 18.mpx),
        horizontalArrangement = Arrangement.spacedBy(16.mpx),
        verticalAlignment = Alignment.CenterVertically) {
        StageSurface(
            onClick = onPickAvatar,
            radius = 29.mpx,
            modifier = avatarModifier.size(58.mpx),
            focusStyle = StageFocus.POSTER,
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the name's first character in upper case; an empty name gives an
            // empty initial.
            RailAvatar(name.take(1).uppercase(), size = 58, textSize = 24, avatarId = avatarId, avatarPath = avatarPath)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(name, color = StageColors.text, style = stageText(24, 800), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // `playlists` is passed twice: once to pick the plural form and once as the format
            // argument.
            Text(playlistLabel + stringResource(R.string.content_epg_bits_separator) +
                pluralStringResource(R.plurals.more_playlist_count, playlists, playlists),
                color = StageColors.muted, style = stageText(15.5f, 500), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        StageSurface(
            onClick = onSwitch,
            radius = 15.mpx,
            modifier = Modifier.height(40.mpx),
            contentModifier = Modifier.background(
                StageColors.controlFill,
                RoundedCornerShape(15.mpx),
            ),
            contentAlignment = Alignment.Center,
        ) { StageButtonText(stringResource(R.string.profile_switch)) }
    }
}

@Composable
private fun GroupLabel(text: String) {
    // Upper-cases with the first configured locale, so case mapping follows the device language
    // rather than the default locale.
    Text(text.uppercase(LocalConfiguration.current.locales[0]), Modifier.padding(start = 16.mpx, top = 16.mpx, end = 16.mpx, bottom = 6.mpx),
        StageColors.dim, style = stageText(12.5f, 800, 0.13.em), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// Short relative time such as "5 minutes ago", in minute steps.
private fun relativeShort(at: Long): String = DateUtils.getRelativeTimeSpanString(
    at,
    System.currentTimeMillis(),
    DateUtils.MINUTE_IN_MILLIS,
).toString()
