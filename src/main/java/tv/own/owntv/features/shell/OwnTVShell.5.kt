/*
 * Gathers the small helpers that the shell screen's callbacks use to read and write Compose state
 * holders and to hand slower work to a coroutine scope. Each helper receives the holders it
 * touches as State or MutableState parameters, so the caller owns all state and these functions
 * keep none of their own. Navigation helpers set their flags before calling onSelectSection, so
 * the flags are already in place when the section change is handled. Suspending work such as
 * zapping, reminders, subtitle loading and settings writes is launched on the given scope, and the
 * helper returns at once without waiting for it.
 */
package tv.own.owntv.features.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.features.shell.components.StagePlaylistMenu
import tv.own.owntv.features.sports.MatchScoreLine
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.sports.SportsSession
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.InAppToastState

/**
 * Turns off focus restore, asks the movie view model to reveal the chosen movie, and records
 * MOVIES in searchReturn. Only then does it switch to the MOVIES section, so the reveal and the
 * return target are set before that screen takes over.
 */
private fun revealSearchedMovie(
    movieVm: MovieViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    searchReturn: MutableState<MainSection?>,
    movie: MovieEntity,
) {
    setRestoreFocus(restoreFocus, false)
    movieVm.revealMovie(movie)
    setSearchReturn(searchReturn, MainSection.MOVIES)
    onSelectSection(MainSection.MOVIES)
}

/**
 * Only the trending search focus is marked for restore; general restoreFocus is cleared. Both
 * flags are set before the switch to HOME, so the home screen sees a single restore target.
 */
private fun closeTrendingSearch(
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    restoreFocus: MutableState<Boolean>,
) {
    setTrendingSearchActive(trendingSearchActive, false)
    setRestoreTrendingSearchFocus(restoreTrendingSearchFocus, true)
    setRestoreFocus(restoreFocus, false)
    onSelectSection(MainSection.HOME)
}

/**
 * Sets the EPG-add flag first and then opens SETTINGS, so the flag is already true when settings
 * is shown.
 */
private fun openSettingsForEpgAdd(
    onSelectSection: (MainSection) -> Unit,
    openEpgAdd: MutableState<Boolean>,
) {
    setOpenEpgAdd(openEpgAdd, true)
    onSelectSection(MainSection.SETTINGS)
}

/**
 * If no return channel id is stored, nothing is launched. Otherwise the id and the holder itself
 * are passed to resumeLiveBrowse in a coroutine, so this call returns before the resume runs.
 */
private fun resumeLiveBrowseReturn(
    scope: CoroutineScope,
    liveBrowseReturnId: MutableState<Long?>,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<ChannelEntity?>,
    playerMode: MutableState<PlayerMode>,
) {
    val channelId = readLiveBrowseReturnId(liveBrowseReturnId)
    if (channelId != null) {
        scope.launch {
            resumeLiveBrowse(
                liveVm, channelId, selectedSection, homeVm, subtitleController, player,
                restoreFocus, zapSource, playerMode, liveBrowseReturnId,
            )
        }
    }
}

/**
 * selectedSection is the value at call time, not a live state, so the zap runs against the section
 * current when the user zapped, even if the section changes before the coroutine starts.
 */
private fun zapFromLive(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<ChannelEntity?>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    zap: List<ChannelEntity>,
) {
    scope.launch {
        zapToChannel(
            liveVm, ch, zap, selectedSection, homeVm, subtitleController, player,
            restoreFocus, zapSource, playerMode,
        )
    }
}

/**
 * Follows the same steps as openSettingsForEpgAdd: the flag is set first, then the section
 * switches to SETTINGS.
 */
private fun openSettingsForEpgAddFromLive(
    onSelectSection: (MainSection) -> Unit,
    openEpgAdd: MutableState<Boolean>,
) {
    setOpenEpgAdd(openEpgAdd, true)
    onSelectSection(MainSection.SETTINGS)
}

/**
 * Stores the tile index before showing categories. The index stays in multiviewPickFor until
 * something clears it, as playChannelFullscreen and exitMultiview both do.
 */
private fun pickMultiviewTile(
    liveVm: LiveViewModel,
    multiviewPickFor: MutableState<Int?>,
    tile: Int,
) {
    setMultiviewPickFor(multiviewPickFor, tile)
    liveVm.showCategories()
}

/**
 * Releases every tile and clears both multiview holders before the live view model plays the
 * channel and the mode becomes FULLSCREEN, so the grid is gone before the single player takes
 * over.
 */
private fun playChannelFullscreen(
    grid: MultiviewState,
    liveVm: LiveViewModel,
    multiview: MutableState<MultiviewState?>,
    multiviewPickFor: MutableState<Int?>,
    playerMode: MutableState<PlayerMode>,
    channel: ChannelEntity,
) {
    grid.releaseAll()
    setMultiview(multiview, null)
    setMultiviewPickFor(multiviewPickFor, null)
    liveVm.ensurePlaying(channel)
    setPlayerMode(playerMode, PlayerMode.FULLSCREEN)
}

/**
 * Uses the same teardown as playChannelFullscreen, with exitPlayer called last, after the grid is
 * released and both holders are null.
 */
private fun exitMultiview(
    grid: MultiviewState,
    exitPlayer: () -> Unit,
    multiview: MutableState<MultiviewState?>,
    multiviewPickFor: MutableState<Int?>,
) {
    grid.releaseAll()
    setMultiview(multiview, null)
    setMultiviewPickFor(multiviewPickFor, null)
    exitPlayer()
}

/**
 * The read helpers return the holder's current value. When called during composition, that read
 * subscribes the caller to later changes.
 */
private fun readAudioOnlyMedia(audioOnlyMedia: State<Boolean>): Boolean = audioOnlyMedia.value

private fun readActiveFps(activeFps: State<Float?>): Float? = activeFps.value

/**
 * Fire-and-forget: the settings update runs on the scope, and failures are not seen by the caller.
 */
private fun persistFirstSetting(scope: CoroutineScope, settingsRepo: SettingsRepository) {
    scope.launch { tv.own.owntv.updateSettingsFirst(settingsRepo) }
}

private fun persistSecondSetting(scope: CoroutineScope, settingsRepo: SettingsRepository) {
    scope.launch { tv.own.owntv.updateSettingsSecond(settingsRepo) }
}

private fun readSportsSession(sportsSession: State<SportsSession?>): SportsSession? = sportsSession.value

private fun readSportsConfig(sportsConfig: State<SportsConfig>): SportsConfig = sportsConfig.value

private fun setShowOtherChannels(showOtherChannels: MutableState<Boolean>, z: Boolean) {
    showOtherChannels.value = z
}

private fun readShowOtherChannels(showOtherChannels: MutableState<Boolean>): Boolean = showOtherChannels.value

/**
 * This accessor and setGoalToast are internal rather than private, so other code in the module can
 * read and clear the same toast holder.
 */
internal fun readGoalToast(goalToast: MutableState<MatchAlert?>): MatchAlert? = goalToast.value

internal fun setGoalToast(goalToast: MutableState<MatchAlert?>, alert: MatchAlert?) {
    goalToast.value = alert
}

/**
 * The toast is cleared at once, before the session switch, which runs later in a coroutine. The
 * toast therefore disappears even while the switch is still in progress.
 */
private fun onGoalMatchSelected(
    scope: CoroutineScope,
    goalToast: MutableState<MatchAlert?>,
    sportsPlayback: SportsPlayback,
    exitPlayer: () -> Unit,
    onSelectSection: (MainSection) -> Unit,
    liveVm: LiveViewModel,
    previewChannel: State<ChannelEntity?>,
    m: Match,
) {
    setGoalToast(goalToast, null)
    scope.launch {
        switchMatchSession(sportsPlayback, m, exitPlayer, onSelectSection, liveVm, previewChannel)
    }
}

/**
 * Opens a grid seeded with the current preview channel and no other channels. Whatever
 * openMultiview returns is stored, so a null result leaves multiview cleared.
 */
private fun openPreviewMultiview(
    openMultiview: (ChannelEntity?, List<ChannelEntity>) -> MultiviewState?,
    previewChannel: State<ChannelEntity?>,
    multiview: MutableState<MultiviewState?>,
) {
    setMultiview(multiview, openMultiview(readPreviewChannel(previewChannel), emptyList()))
}

private fun readGuide(guide: State<EpgNowNext?>): EpgNowNext? = guide.value

private fun readEpg(epg: State<EpgNowNext?>): EpgNowNext? = epg.value

private fun readArchiveEpg(archiveEpg: State<EpgNowNext?>): EpgNowNext? = archiveEpg.value

private fun readWatchingChannelId(watching: State<Long?>): Long? = watching.value

/**
 * spoilerFree is read from the config on each composition, so toggling it updates the score line
 * without any other input.
 */
@Composable
private fun sportsScoreLine(
    sportsPlayback: SportsPlayback,
    s: SportsSession,
    sportsConfig: State<SportsConfig>,
) {
    MatchScoreLine(sportsPlayback, s.match, readSportsConfig(sportsConfig).spoilerFree)
}

/**
 * The alert's match is passed straight to switchToMatch.
 */
private fun openAlertMatch(switchToMatch: (Match) -> Unit, a: MatchAlert) {
    switchToMatch(a.match)
}

/**
 * The picker is hidden before loading starts. The failure text is passed in so the coroutine can
 * show it on localSubToast if loading fails.
 */
private fun onLocalSubtitlePicked(
    scope: CoroutineScope,
    showLocalSubPicker: MutableState<Boolean>,
    subtitleController: SubtitleController,
    localSubToast: InAppToastState,
    subtitleLoadFailed: String,
    file: File,
) {
    setShowLocalSubPicker(showLocalSubPicker, false)
    scope.launch { loadLocalSubtitle(subtitleController, file, localSubToast, subtitleLoadFailed) }
}

private fun readDueReminders(dueReminders: State<List<ReminderEntity>>): List<ReminderEntity> = dueReminders.value

internal fun readReminderMode(reminderMode: State<SettingsRepository.ReminderMode>): SettingsRepository.ReminderMode =
    reminderMode.value

/**
 * Follows the same coroutine pattern as zapFromLive. selectedSection is captured at call time and
 * passed to watchReminder together with the reminder.
 */
private fun onReminderWatch(
    scope: CoroutineScope,
    reminderManager: ReminderManager,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<ChannelEntity?>,
    playerMode: MutableState<PlayerMode>,
    r: ReminderEntity,
) {
    scope.launch {
        watchReminder(
            reminderManager, r, liveVm, selectedSection, homeVm, subtitleController, player,
            restoreFocus, zapSource, playerMode,
        )
    }
}

/**
 * Runs dismissal of this one reminder on the scope and returns without waiting for it to finish.
 */
private fun onReminderDismiss(
    scope: CoroutineScope,
    reminderManager: ReminderManager,
    dueReminder: ReminderEntity,
) {
    scope.launch { dismissDueReminder(reminderManager, dueReminder) }
}

private fun readTimeshiftResumeAt(timeshiftResumeAt: State<Long?>): Long? = timeshiftResumeAt.value

/**
 * The holder is passed instead of its value, so the size saved is whatever miniSizePct holds when
 * saveMiniSize reads it.
 */
private fun onMiniSizeChanged(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    miniSizePct: State<Int>,
) {
    scope.launch { saveMiniSize(settingsRepo, miniSizePct) }
}

/**
 * Unlike onMiniSizeChanged, the position is passed as a value, so the saved position is the one
 * captured when this call is made.
 */
private fun onMiniPositionChanged(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    miniPos: MiniPlayerPosition,
) {
    scope.launch { saveMiniPosition(settingsRepo, miniPos) }
}

// Focus requests can throw when the target is not attached yet; failures are ignored.
private fun requestShellFocus(
    boxScope: BoxScope,
    shellContentFocus: FocusRequester,
) {
    runCatching { shellContentFocus.requestFocus() }
}

/**
 * The anchor bounds may be null if the pill has not been measured. Dismiss hides the picker, while
 * onSelect is passed through unchanged, so choosing a playlist does not hide it from here.
 */
@Composable
private fun playlistPickerMenu(
    playlists: List<PlaylistEntity>,
    activePlaylistId: Long,
    playlistLabel: String,
    onSelectPlaylist: (PlaylistEntity) -> Unit,
    playlistPillBounds: MutableState<Rect?>,
    showPlaylistPicker: MutableState<Boolean>,
) {
    StagePlaylistMenu(
        playlists = playlists,
        activePlaylistId = activePlaylistId,
        label = playlistLabel,
        anchorBounds = readPlaylistPillBounds(playlistPillBounds),
        onSelect = onSelectPlaylist,
        onDismiss = { setShowPlaylistPicker(showPlaylistPicker, false) },
    )
}

private fun readShellLiveView(shellLiveView: State<SettingsRepository.LiveView>): SettingsRepository.LiveView =
    shellLiveView.value

internal fun readCurrentGuideOnScreen(currentGuideOnScreen: State<Boolean>): Boolean = currentGuideOnScreen.value

private fun readFinishedMatch(finishedMatch: MutableState<EpgMatchSummary?>): EpgMatchSummary? = finishedMatch.value

/**
 * Passing null clears the finished-match summary.
 */
internal fun setFinishedMatch(finishedMatch: MutableState<EpgMatchSummary?>, summary: EpgMatchSummary?) {
    finishedMatch.value = summary
}

private fun readIncompleteRestore(incompleteRestore: State<String?>): String? = incompleteRestore.value

private fun readRestoreNoticeDismissed(restoreNoticeDismissed: MutableState<Boolean>): Boolean =
    restoreNoticeDismissed.value

private fun setRestoreNoticeDismissed(restoreNoticeDismissed: MutableState<Boolean>, z: Boolean) {
    restoreNoticeDismissed.value = z
}

/**
 * The in-memory flag is set first so the notice hides right away. Saving the dismissal runs
 * afterwards on the scope using restoreSettings.
 */
private fun onRestoreNoticeDismiss(
    scope: CoroutineScope,
    restoreNoticeDismissed: MutableState<Boolean>,
    restoreSettings: SettingsRepository,
) {
    setRestoreNoticeDismissed(restoreNoticeDismissed, true)
    scope.launch { dismissRestoreNoticeSaved(restoreSettings) }
}
