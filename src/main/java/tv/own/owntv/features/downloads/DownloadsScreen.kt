/*
 * Downloads (MainSection.DOWNLOADS): the profile's downloads with their state and progress. OK on
 * one opens its actions: play a finished one from its file, pause one that is under way, delete it.
 */
package tv.own.owntv.features.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.download.DownloadRow
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Lists the active profile's downloads and keeps `chosen` as the row whose action popup is open.
 * It hands `onEntryHook` a function that tries to focus the first row and reports whether that
 * worked. It calls `onPlayed` only after a finished download has been given to the player.
 */
@Composable
fun DownloadsScreen(modifier: Modifier = Modifier, onEntryHook: ((() -> Boolean) -> Unit)? = null, onPlayed: () -> Unit = {}) {
    val manager = koinInject<DownloadManager>()
    val player = koinInject<OwnTVPlayer>()
    // A profile switch changes `profileId`, and that re-keys the `remember` on the next line.
    val profileId by koinInject<SettingsRepository>().activeProfileId.collectAsState()
    // Keyed on the profile, so switching profiles starts a new rows flow for that profile. Until
    // its first emission the list is empty, so the empty message shows briefly.
    val rows by remember(profileId) { manager.rows(profileId) }.collectAsState(emptyList())
    var chosen by remember { mutableStateOf<DownloadRow?>(null) }
    val scope = rememberCoroutineScope()
    val first = remember { FocusRequester() }
    // The effect reruns whenever a different `onEntryHook` is passed.
    DisposableEffect(onEntryHook) {
        // With no rows, nothing carries the `first` requester and `requestFocus` throws.
        // `runCatching` turns that into `false`, so the caller learns focus was not taken.
        onEntryHook?.invoke { runCatching { first.requestFocus() }.getOrDefault(false) }
        // Nothing to release when the hook changes or the screen leaves.
        onDispose { }
    }
    Column(modifier.fillMaxSize().padding(start = 64.mpx, top = 48.mpx, end = 64.mpx)) {
        Text(stringResource(R.string.downloads_title), color = StageColors.text, style = stageText(36, 800))
        Spacer(Modifier.height(18.mpx))
        // The empty message sits above the list, which is still composed but has no items.
        if (rows.isEmpty()) Text(stringResource(R.string.downloads_empty), color = StageColors.muted, style = stageText(18, 500))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Keying by download id keeps each row's focus and state with its download when the
            // list order changes.
            itemsIndexed(rows, key = { _, row -> row.download.id }) { index, row ->
                val d = row.download
                // The multiplication happens in Long before the division, so precision is kept.
                // For example, 250 of 1000 bytes gives 25, and 999 of 1000 gives 99 because the
                // division truncates. An unknown total of 0 gives 0 rather than dividing by zero.
                val pct = if (d.totalBytes > 0) (d.bytesDownloaded * 100 / d.totalBytes).toInt() else 0
                Column {
                    // OK stores the row in `chosen`, which opens the popup below.
                    StageSettingRow(OwnTVIcon.DOWNLOADS, row.title, stateText(d.status, pct), SettingValue.Opens(null), { chosen = row },
                        if (index == 0) Modifier.focusRequester(first) else Modifier)
                    // The bar is left out for finished downloads and whenever the total is unknown
                    // (0). That zero check also keeps the fraction below from dividing by zero.
                    if (d.status != DownloadStatus.COMPLETED && d.totalBytes > 0) {
                        // For example, 250 of 1000 bytes draws the bar at 0.25.
                        StageProgress(d.bytesDownloaded.toFloat() / d.totalBytes, Modifier.padding(start = 66.mpx).width(320.mpx))
                    }
                }
            }
        }
    }
    // `chosen` holds the row as it was when OK was pressed. The popup's actions therefore follow
    // that status, not later updates from `rows`.
    chosen?.let { row ->
        val d = row.download
        // Dismissing the popup clears `chosen`, which removes it.
        StagePopup({ chosen = null }, row.title) {
            // Play is offered only when the download is complete and its file is still on disk. If
            // the file has gone, the only action left is delete.
            if (d.status == DownloadStatus.COMPLETED && row.file.exists()) {
                StageMenuItem(stringResource(R.string.downloads_play), {
                    chosen = null
                    // The file is played through its URI string. A download without a series
                    // passes 0 as `seriesId`.
                    player.play(PlayItem(row.file.toURI().toString(), d.mediaType, d.itemId, row.title, seriesId = d.seriesId ?: 0L))
                    // The caller hears about playback only after `play` has been called.
                    onPlayed()
                }, icon = OwnTVIcon.PLAY)
            }
            if (d.status == DownloadStatus.QUEUED || d.status == DownloadStatus.RUNNING) {
                // The popup closes first, and the pause then runs in the screen's coroutine scope.
                // That scope is cancelled if the screen leaves composition.
                StageMenuItem(stringResource(R.string.downloads_pause), { chosen = null; scope.launch { manager.pause(d) } }, icon = OwnTVIcon.CLOCK)
            }
            // Delete is offered for every status.
            StageMenuItem(stringResource(R.string.downloads_delete), { chosen = null; scope.launch { manager.delete(d) } }, icon = OwnTVIcon.TRASH)
        }
    }
}

@Composable
private fun stateText(status: DownloadStatus, pct: Int): String = when (status) {
    DownloadStatus.QUEUED -> stringResource(R.string.downloads_queued)
    DownloadStatus.RUNNING -> stringResource(R.string.downloads_running, pct)
    DownloadStatus.PAUSED -> stringResource(R.string.downloads_paused, pct)
    DownloadStatus.COMPLETED -> stringResource(R.string.downloads_completed)
    DownloadStatus.FAILED -> stringResource(R.string.downloads_failed)
}
