/*
 * Private extension properties here forward reads and writes to the value of Compose State,
 * MutableState and MutableLongState holders, so the shell's holders can be used with plain
 * property syntax. Those declared on State only have getters, so through them callers can only
 * observe the value, while those on MutableState also have setters. Reading any of them during
 * composition subscribes the reader, and assigning one schedules recomposition of those readers.
 * The one function, playbackSessionEffect, registers a previous-channel callback on the playback
 * session and clears it on dispose, so it has to run inside a DisposableEffect whose scope it
 * receives.
 */
package tv.own.owntv.features.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.io.File
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.ChannelWithWatchedAt
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.ClockColors
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.features.shell.components.StagePlaylistMenu
import tv.own.owntv.features.sports.MatchScoreLine
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.sports.SportsSession
import tv.own.owntv.player.AudioNowPlayingBar
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LiveProgramme
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine
import tv.own.owntv.player.PlaybackSession
import tv.own.owntv.player.SleepTimer
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

// Read/write accessors for the Compose state holders that back the shell's delegated state.
private var MutableLongState.OwnTVShell_railKeyAt: Long
    get() = longValue
    set(v) { longValue = v }

/**
 * The getter and setter do no checking or conversion, so every rule about which layer may take
 * focus is kept by the callers that assign it.
 */
private var MutableState<ShellLayer>.OwnTVShell_focusedLayer: ShellLayer
    get() = value
    set(v) { value = v }

/**
 * Each dialog flag is its own Boolean holder, and nothing here stops several of them from being
 * true at the same time.
 */
private var MutableState<Boolean>.OwnTVShell_showExit: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_showAvatarPicker: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_showAvatarChooser: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_showPlaylistPicker: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<PlayerMode>.OwnTVShell_playerMode: PlayerMode
    get() = value
    set(v) { value = v }
/**
 * The type is nullable, so null is a valid stored value and every reader must handle it.
 */
private var MutableState<Long?>.OwnTVShell_liveBrowseReturnId: Long?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_openEpgAdd: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_restoreFocus: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<MainSection?>.OwnTVShell_searchReturn: MainSection?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_restoreTrendingSearchFocus: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_trendingSearchActive: Boolean
    get() = value
    set(v) { value = v }
/**
 * This holder is typed as State, so the extension has no setter; a new value can only come from
 * whoever owns the underlying state.
 */
private val State<Boolean>.OwnTVShell_remoteShortcutsEnabled: Boolean
    get() = value
private val State<ClockColors>.OwnTVShell_clockColors: ClockColors
    get() = value
private val State<List<RemoteShortcutBinding>>.OwnTVShell_remoteShortcutBindings: List<RemoteShortcutBinding>
    get() = value
/**
 * The percentage is returned as stored, with no range clamping applied here.
 */
private val State<Int>.OwnTVShell_miniSizePct: Int
    get() = value
private val State<String>.OwnTVShell_miniPosName: String
    get() = value
private val State<Boolean>.OwnTVShell_ambientGlowEnabled: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_ambientGlowPulse: Boolean
    get() = value

private val State<AnimationLevel>.OwnTVShell_shellAnimationLevel: AnimationLevel
    get() = value
private val State<SettingsRepository.NavStyle>.OwnTVShell_navStyle: SettingsRepository.NavStyle
    get() = value
private val State<SettingsRepository.NavSize>.OwnTVShell_navSize: SettingsRepository.NavSize
    get() = value
private val State<SettingsRepository.NavSize>.OwnTVShell_navWiden: SettingsRepository.NavSize
    get() = value
private val State<SettingsRepository.NavLength>.OwnTVShell_navLength: SettingsRepository.NavLength
    get() = value
private val State<Int>.OwnTVShell_navHideAfterMs: Int
    get() = value
private val State<Map<MainSection, Int>>.OwnTVShell_railCounts: Map<MainSection, Int>
    get() = value

private val State<RailDetails>.OwnTVShell_railDetails: RailDetails
    get() = value

// Per-section entry handlers.
private var MutableState<() -> Boolean>.OwnTVShell_homeEntry: () -> Boolean
    get() = value
    set(v) { value = v }
/**
 * Each entry handler is a function stored in state, so a section can replace its handler at
 * runtime by assigning a new lambda. Reading the property returns the current lambda, and the
 * caller invokes it separately to get the Boolean.
 */
private var MutableState<() -> Boolean>.OwnTVShell_guideEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_vodEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_downloadsEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_moreEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_sportsEntry: () -> Boolean
    get() = value
    set(v) { value = v }

private var MutableState<SettingsStart>.OwnTVShell_settingsStart: SettingsStart
    get() = value
    set(v) { value = v }

/**
 * The Rect is replaced as a whole, so readers see new bounds only when the setter is called with a
 * new Rect.
 */
private var MutableState<Rect>.OwnTVShell_playlistPillBounds: Rect
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_miniHasFocus: Boolean
    get() = value
    set(v) { value = v }

private val State<SubtitleController.Context>.OwnTVShell_subtitleContext: SubtitleController.Context
    get() = value
private var MutableState<Boolean>.OwnTVShell_showSubtitleSearch: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_showLocalSubPicker: Boolean
    get() = value
    set(v) { value = v }

/**
 * This is a read-only Long timestamp, while the matching notice flag below stays writable so the
 * shell can record that the notice was shown.
 */
private val State<Long>.OwnTVShell_budgetRefusedAt: Long
    get() = value
private var MutableState<Boolean>.OwnTVShell_budgetNoticeShown: Boolean
    get() = value
    set(v) { value = v }


private val State<Boolean>.OwnTVShell_liveCanZap: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_liveOnExo: Boolean
    get() = value
private val State<ChannelEntity?>.OwnTVShell_previousLiveChannel: ChannelEntity?
    get() = value
private val State<Boolean>.OwnTVShell_catchupActive: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_vodExoActive: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_autoFrameRate: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_afrMatchResolution: Boolean
    get() = value
private val State<Int>.OwnTVShell_afrPauseSecs: Int
    get() = value
private val State<Boolean>.OwnTVShell_afrPrompted: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_directTuneEnabled: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_canRewindLive: Boolean
    get() = value

private val State<Boolean>.OwnTVShell_onLocalCopy: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_timeshifted: Boolean
    get() = value
/**
 * A nullable section: null means no section is stored.
 */
private var MutableState<MainSection?>.OwnTVShell_zapSource: MainSection?
    get() = value
    set(v) { value = v }
private val State<List<LiveProgramme>>.OwnTVShell_timelineProgrammes: List<LiveProgramme>
    get() = value
/**
 * Both list overlays use separate Boolean holders, so showing one does not clear the other unless
 * the callers do it.
 */
private var MutableState<Boolean>.OwnTVShell_showChannelList: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_showHistoryList: Boolean
    get() = value
    set(v) { value = v }

// ── Multi-view (live grid) ───────────────────────
private val State<Boolean>.OwnTVShell_multiviewEnabled: Boolean
    get() = value

/*
 * Top-level helpers for the TV shell that switch the player between full-screen, mini, audio-only
 * and closed, tear down multiview, hook up the sleep timer and move focus. The caller owns the
 * Compose state holders (playerMode, restoreFocus, zapSource, multiview, multiviewPickFor) and
 * passes them in, so every helper changes the same shared shell state. The one-line functions read
 * or write a single State so the larger helpers stay short. Order matters in the transitions: the
 * live return channel is captured and VOD progress saved before the mode is reset and the player
 * stopped, and restoreFocus is set before focusRail runs.
 */
/**
 * These readers return the holder's current value at the moment of the call, so calling one during
 * composition registers the read just as reading .value inline would.
 */
private fun recordWatchingEnabledValue(state: State<Boolean>): Boolean = state.value

private fun liveLeftRightRewindsValue(state: State<Boolean>): Boolean = state.value

private fun multiviewTileCountValue(state: State<Int>): Int = state.value

private fun multiviewValue(state: MutableState<MultiviewState?>): MultiviewState? = state.value

/**
 * Writing the holder makes every composable that read multiview recompose.
 */
private fun setMultiview(state: MutableState<MultiviewState?>, value: MultiviewState?) {
    state.value = value
}

private fun multiviewPickForValue(state: MutableState<Int?>): Int? = state.value

private fun setMultiviewPickFor(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

fun currentMultiviewValue(state: State<MultiviewState?>): MultiviewState? = state.value

private fun multiviewSelectionValue(state: State<List<ChannelEntity>>): List<ChannelEntity> = state.value

private fun zapChannelsValue(state: State<List<ChannelEntity>>): List<ChannelEntity> = state.value

private fun zapListTitleValue(state: State<String?>): String? = state.value

private fun zapListKeyValue(state: State<LiveKey?>): LiveKey? = state.value

private fun showCategoryBrowserValue(state: State<Boolean>): Boolean = state.value

private fun browserRailItemsValue(state: State<List<LiveRailItem>>): List<LiveRailItem> = state.value

private fun browserRailCountsValue(state: State<Map<LiveKey, Int>>): Map<LiveKey, Int> = state.value

fun previewChannelValue(state: State<ChannelEntity?>): ChannelEntity? = state.value

private fun playerRecordingValue(state: State<RecordingEntity?>): RecordingEntity? = state.value

private fun overlayProgrammesValue(
    state: State<Map<Long, XtEpgEntry>>,
): Map<Long, XtEpgEntry> = state.value

private fun overlayFavoriteIdsValue(state: State<Set<Long>>): Set<Long> = state.value

private fun overlayPlaylistMarksValue(state: State<Map<Long, PlaylistMark>>): Map<Long, PlaylistMark> = state.value

private fun liveFavoriteIdsValue(state: State<Set<Long>>): Set<Long> = state.value

private fun playingMovieValue(state: State<MovieEntity?>): MovieEntity? = state.value

private fun movieFavoriteIdsValue(state: State<Set<Long>>): Set<Long> = state.value

private fun playingSeriesValue(state: State<SeriesEntity?>): SeriesEntity? = state.value

private fun seriesFavoriteIdsValue(state: State<Set<Long>>): Set<Long> = state.value

private fun overlayNowPlayingValue(state: State<Map<Long, String>>): Map<Long, String> = state.value

private fun historyEntriesValue(state: State<List<ChannelWithWatchedAt>>): List<ChannelWithWatchedAt> = state.value

private fun continueTargetValue(state: State<ContinueTarget?>): ContinueTarget? = state.value

/**
 * source defaults to the current section. It is stored in zapSource so that exitFullscreenPlayback
 * can later tell whether the session started from Live TV. For example, opening from MOVIES clears
 * live-on-Exo but keeps subtitles, and opening from LIVE_TV does the reverse.
 */
fun openFullscreen(
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    source: MainSection = selectedSection,
) {
    // restoreFocus stays false while the player is open; the exit paths set it back to true just
    // before calling focusRail.
    setRestoreFocus(restoreFocus, false)
    setZapSource(zapSource, source)
    // The home preview stops so that it does not play underneath the player that is taking over.
    homeVm.stopPreview()
    // Only a Live TV source keeps the live-on-Exo state.
    if (source != MainSection.LIVE_TV) liveVm.clearLiveOnExo()
    // Only VOD sources keep the current subtitle state.
    if (source != MainSection.MOVIES && source != MainSection.SERIES &&
        source != MainSection.DOWNLOADS
    ) subtitleController.clear()
    // Audio-only is cleared on both engines; the preview engine call is guarded.
    player.exitAudioOnly()
    // Any exception thrown here is discarded, so the mode switch below still runs.
    runCatching { liveVm.previewEngine.exitAudioOnly() }
    // An open mini player stays windowed; otherwise playback goes full-screen.
    if (playerMode.value != PlayerMode.MINI) {
        // NONE and AUDIO both become FULLSCREEN here.
        playerMode.value = PlayerMode.FULLSCREEN
    }
}

/** Closes the player and returns focus to the shell rail. */
private fun exitFullscreenPlayback(
    playerMode: MutableState<PlayerMode>,
    player: OwnTVPlayer,
    zapSource: MutableState<MainSection>,
    previewChannel: State<ChannelEntity?>,
    catchupActive: State<Boolean>,
    liveBrowseReturnId: MutableState<Long?>,
    selectedSection: MainSection,
    showChannelList: MutableState<Boolean>,
    showHistoryList: MutableState<Boolean>,
    liveVm: LiveViewModel,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    subtitleController: SubtitleController,
    restoreFocus: MutableState<Boolean>,
    resumeVideo: () -> Unit,
    focusRail: () -> Unit,
) {
    // A full-screen live (non-catch-up) session records its channel as the browse return point.
    if (playerMode.value == PlayerMode.FULLSCREEN) {
        // takeIf gives null unless the session came from Live TV and is not catch-up, so a
        // full-screen movie or catch-up session clears the stored return id rather than leaving an
        // old one. Mini and audio exits do not touch it at all.
        setLiveBrowseReturnId(
            liveBrowseReturnId,
            previewChannelValue(previewChannel)?.id.takeIf {
                zapSourceValue(zapSource) == MainSection.LIVE_TV && !catchupActiveValue(catchupActive)
            },
        )
    }
    // Save VOD progress before the engine stops.
    movieVm.saveProgressNow()
    // Both progress saves run whatever content was playing.
    seriesVm.saveEpisodeProgressNow()
    resumeVideo()
    // The mode is reset only after progress is saved, and before the engine is stopped below.
    playerMode.value = PlayerMode.NONE
    showChannelList.value = false
    showHistoryList.value = false
    liveVm.hideCategoryBrowser()
    liveVm.onFullscreenExited()
    // The player is stopped after the overlays and browser are closed.
    player.stop()
    subtitleController.clear()
    // This checks the section now on screen, not the source, so live-on-Exo survives only while
    // the shell is showing Live TV.
    if (selectedSection != MainSection.LIVE_TV) liveVm.clearLiveOnExo()
    // The flag is set before focusRail so that focus handling sees the restore request.
    setRestoreFocus(restoreFocus, true)
    focusRail()
}

/** Exits the player if one is open. */
private fun stopPlayerIfActive(
    playerMode: MutableState<PlayerMode>,
    exitPlayer: () -> Unit,
) {
    // When nothing is open this does nothing, so the save and stop steps in exitPlayer never run
    // without a reason.
    if (playerMode.value != PlayerMode.NONE) exitPlayer()
}

private fun buildMultiviewFromSelection(
    liveVm: LiveViewModel,
    player: OwnTVPlayer,
    enginePool: LiveEnginePool,
    streamRegistry: OpenStreamRegistry,
    multiviewTileCount: State<Int>,
    selectedChannel: ChannelEntity?,
    selected: List<ChannelEntity>,
): MultiviewState {
    // Both single-stream engines stop before the tiles are created, so no full-screen or preview
    // playback runs alongside them.
    liveVm.previewEngine.stop()
    player.stop()
    // The tile-count setting sets only the starting number of tiles; more can be added below.
    val mv = MultiviewState(
        enginePool,
        streamRegistry,
        liveVm,
        multiviewTileCountValue(multiviewTileCount),
    )
    // slot is the index of the next tile to fill.
    var slot = 0
    // The focused channel, if there is one, always gets tile 0.
    selectedChannel?.let { mv.fill(slot++, it) }
    // The focused channel is removed from the selection so it does not fill two tiles.
    selected
        .filterNot { ch -> selectedChannel != null && ch.id == selectedChannel.id }
        .forEach {
            // When the tiles are full, one is added. The second check skips the channel if addTile
            // left the size unchanged. For example, with 2 tiles, focused A and selection [A, B,
            // C]: A goes to 0, B to 1, and C goes to 2 only if addTile grew the list to 3.
            if (slot >= mv.tiles.size) mv.addTile()
            if (slot < mv.tiles.size) mv.fill(slot++, it)
        }
    // The selection is consumed once the tiles are built.
    liveVm.clearMultiviewSelection()
    return mv
}



private fun releaseMultiviewAndStopPlayer(
    multiview: MutableState<MultiviewState?>,
    multiviewPickFor: MutableState<Int?>,
    playerMode: MutableState<PlayerMode>,
    liveVm: LiveViewModel,
    exitPlayer: () -> Unit,
) {
    // Engines are released before the state is cleared, and the pick target is reset together with
    // the multiview. When no multiview is open, this block is skipped.
    multiviewValue(multiview)?.let {
        it.releaseAll()
        setMultiview(multiview, null)
        setMultiviewPickFor(multiviewPickFor, null)
    }
    if (playerMode.value != PlayerMode.NONE) exitPlayer()
    // The preview stops whether or not a player or multiview was open.
    liveVm.stopPreview()
}

/** Returns playback to the docked mini player. */
private fun restoreMiniPlayer(
    playerMode: MutableState<PlayerMode>,
    previewChannel: State<ChannelEntity?>,
    epgVm: EpgViewModel,
    restoreFocus: MutableState<Boolean>,
    resumeVideo: () -> Unit,
    focusRail: () -> Unit,
) {
    // Video resumes before the mode becomes MINI. When there is no preview channel, the EPG step
    // is skipped.
    resumeVideo()
    playerMode.value = PlayerMode.MINI
    previewChannel.value?.let { epgVm.noteChannelTuned(it) }
    setRestoreFocus(restoreFocus, true)
    focusRail()
}

/** Switches the active engine to audio-only playback. */
private fun startAudioOnlyPlayback(
    playerMode: MutableState<PlayerMode>,
    mpvEngine: MpvPlaybackEngine,
    liveVm: LiveViewModel,
    liveOnExo: State<Boolean>,
    restoreFocus: MutableState<Boolean>,
    focusRail: () -> Unit,
) {
    // When live-on-Exo is set, the live preview engine is the one playing, so audio-only goes to
    // it; otherwise it goes to the mpv engine.
    val active: PlaybackEngine = if (liveOnExoValue(liveOnExo)) liveVm.previewEngine else mpvEngine
    active.enterAudioOnly()
    playerMode.value = PlayerMode.AUDIO
    setRestoreFocus(restoreFocus, true)
    focusRail()
}

private fun dockedPlayingValue(state: State<Boolean>): Boolean = state.value

private fun railIdleHiddenValue(state: MutableState<Boolean>): Boolean = state.value

private fun setRailIdleHidden(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clusterFocusedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setClusterFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun railFocusedValue(state: MutableState<Boolean>): Boolean = state.value

fun setRailFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Requests focus on the entry of the docked mini or audio player. */
private fun focusPlayerEntry(
    playerMode: MutableState<PlayerMode>,
    miniEntryFocus: FocusRequester,
    audioEntryFocus: FocusRequester,
) {
    // requestFocus can throw when the requester is not attached to a node; runCatching drops that.
    // FULLSCREEN and NONE leave focus as it is.
    when (playerMode.value) {
        PlayerMode.MINI -> runCatching { miniEntryFocus.requestFocus() }
        PlayerMode.AUDIO -> runCatching { audioEntryFocus.requestFocus() }
        else -> Unit
    }
}

/** Moves focus from the mini player to the shell content, or opens now-playing otherwise. */
private fun focusOrEnterNowPlaying(
    miniHasFocus: MutableState<Boolean>,
    enterNowPlaying: () -> Unit,
    shellContentFocus: FocusRequester,
) {
    // This acts as a toggle: if the mini player holds focus, focus moves to the content; if not,
    // now-playing opens.
    if (miniHasFocusValue(miniHasFocus)) runCatching { shellContentFocus.requestFocus() } else enterNowPlaying()
}

/*
 * Turns remote shortcuts, back presses and continue requests into changes of the caller's shared
 * Compose state (player mode, shell layer, dialog and picker flags, zap source) and into
 * view-model calls. onShortcutAction maps each action to a callback or a guarded state change, and
 * the section-opening callback it receives drives section switches. openShortcutSection leaves a
 * fullscreen player, resets the target section's query state, then selects the section. handleBack
 * settles one back press by walking a fixed priority list, so each press undoes exactly one thing.
 */
// Handlers for continue-last-watched, section selection, remote shortcuts and back navigation.

private fun onContinueLastWatched(
    selectedSection: MainSection,
    continueTarget: State<ContinueTarget?>,
    player: OwnTVPlayer,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    subtitleController: SubtitleController,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    restoreFocus: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // With no continue target this does nothing; selectedSection is passed as the value it had at
    // call time, not re-read when the coroutine runs.
    continueTarget.value?.let { target ->
        scope.launch {
            continueLastWatchedTarget(
                target = target,
                liveVm = liveVm,
                movieVm = movieVm,
                seriesVm = seriesVm,
                selectedSection = selectedSection,
                homeVm = homeVm,
                subtitleController = subtitleController,
                player = player,
                zapSource = zapSource,
                playerMode = playerMode,
                restoreFocus = restoreFocus,
            )
        }
    }
}



/*
 * Helpers for the shell screen that turn clicks from the sidebar, guide, search, home and detail
 * screens into view-model calls and writes to shared Compose state, then navigate through
 * onSelectSection. The caller owns the state holders (restoreFocus, zapSource, playerMode,
 * searchReturn, the trending flags and settingsStart) and passes them in, and each helper writes
 * them before it calls onSelectSection. The playback helpers launch the suspending play, resume
 * and zap functions on a caller-given CoroutineScope, so the click handler returns at once.
 * audioBarContent reads zapSource and picks an engine, so the zapSource value written by the guide
 * helpers decides whether the audio bar can zap.
 */
/**
 * Trending search is reset when the user leaves it for any section, and also when Search is picked
 * again. For example, with trending active and HOME picked, the query is cleared and both trending
 * flags go false.
 */

/**
 * The audio-only "now playing" bar: MPV drives it for VOD, or the Live TV preview engine when
 * live plays on it — with ◀/▶ zapping when arrived from Live TV.
 */
@Composable
private fun audioBarContent(
    player: OwnTVPlayer,
    liveVm: LiveViewModel,
    mpvEngine: MpvPlaybackEngine,
    expandPlayer: () -> Unit,
    exitPlayer: () -> Unit,
    audioEntryFocus: FocusRequester,
    favActive: Boolean,
    favToggle: () -> Unit,
    liveOnExo: State<Boolean>,
    zapSource: MutableState<MainSection>,
    liveCanZap: State<Boolean>,
) {
    // A stream counts as live if the Live TV preview engine is carrying it, or if the player
    // reports live content.
    val isLiveStream = liveOnExo.value || player.isLiveContent()
    // zapFn is set only for a live stream that was started from Live TV while liveCanZap is true.
    // A live stream started from Search, for example, gets null, so canPrevious and canNext are
    // false and the arrow handlers do nothing.
    val zapFn: ((Int) -> Unit)? = if (!isLiveStream) null
    else if (zapSource.value == MainSection.LIVE_TV && liveCanZap.value) {
        // Keyed on liveVm, this gives the same function reference on every recomposition until the
        // view model changes.
        remember(liveVm) { liveVm::zap }
    } else null
    // The engine only feeds the bar and its nav state. In the VOD branch, previous and next always
    // go to mpvEngine.
    val engine: PlaybackEngine = if (liveOnExo.value) liveVm.previewEngine else mpvEngine
    // For a live stream this state is still collected, but hasPrev and hasNext are ignored because
    // zapFn decides the arrows.
    val vodNav by engine.nav.collectAsStateWithLifecycle()
    AudioNowPlayingBar(
        engine = engine,
        isLive = isLiveStream,
        canPrevious = if (isLiveStream) zapFn != null else vodNav.hasPrev,
        canNext = if (isLiveStream) zapFn != null else vodNav.hasNext,
        onPrevious = {
            if (isLiveStream) zapFn?.invoke(-1) else mpvEngine.previous()
        },
        onNext = {
            if (isLiveStream) zapFn?.invoke(1) else mpvEngine.next()
        },
        onExpandVideo = expandPlayer,
        onExitAudioMode = exitPlayer,
        initialFocus = true,
        entryFocusRequester = audioEntryFocus,
        favActive = favActive,
        onToggleFavourite = favToggle,
    )
}

/**
 * Returns the state's current value as a one-time read from plain, non-composable code.
 */
private fun State<SettingsRepository.LiveView>.liveViewOf() = value

/** Click on a guide programme cell: open the channel and leave the guide for the player. */
private fun watchGuideChannel(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    @Suppress("UNUSED_PARAMETER") unused: List<*>,
) {
    // Focus is not restored here because the player takes over the screen, unless the external
    // player is on.
    restoreFocus.value = false
    liveVm.watchFromGuide(ch)
    // Marking LIVE_TV as the source lets the audio bar offer zapping for this channel.
    zapSource.value = MainSection.LIVE_TV
    // Home's preview is stopped so two streams don't play at once.
    homeVm.stopPreview()
    // With the external player on, stay on the current screen.
    if (liveVm.externalPlayerOn.value) return
    playerMode.value = PlayerMode.FULLSCREEN
}

/** 📼 on a guide cell: play that programme from its archive. */
private fun catchupProgramme(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    prog: EpgProgrammeEntity,
) {
    restoreFocus.value = false
    liveVm.playCatchupProgramme(ch, prog)
    zapSource.value = MainSection.LIVE_TV
    homeVm.stopPreview()
    // If the mini window is up, leave it be; otherwise show the archive full-screen.
    if (playerMode.value != PlayerMode.MINI) playerMode.value = PlayerMode.FULLSCREEN
}

/** Open the Settings destination, optionally at a sub-page ([group] + [search]). */

/** Shared "play the resolved movie" tail of detail actions. */
private fun launchMovie(
    scope: CoroutineScope,
    movieVm: MovieViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
    startMs: Long,
) {
    // The Job is discarded, so the caller can't wait for or cancel the start. selectedSection is
    // passed as a plain value, so a later section change doesn't reach the coroutine.
    scope.launch { playMovie(movieVm, id, startMs, selectedSection, homeVm, liveVm,
        subtitleController, player, restoreFocus, zapSource, playerMode) }
}

/** Shared tail of episode play actions. */
private fun launchEpisode(
    scope: CoroutineScope,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    episodeId: Long,
    startMs: Long,
) {
    // Works like launchMovie, but the episode is found by both the series ID and the episode ID.
    scope.launch { playEpisode(seriesVm, seriesId, episodeId, startMs, selectedSection,
        homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
}

/** Shared "play the resolved channel" tail of the Live TV list and TV guide. */
private fun launchLiveChannel(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
) {
    // Unlike the VOD launchers, this takes no MovieViewModel or SeriesViewModel; only the Live TV
    // view model is passed on.
    scope.launch { playLiveChannel(liveVm, id, selectedSection, homeVm, subtitleController,
        player, restoreFocus, zapSource, playerMode) }
}

private fun openMore(
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
) {
    // Focus is restored when More opens.
    restoreFocus.value = true
    onSelectSection(MainSection.MORE)
}

private fun openSeriesFromId(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    seriesId: Long,
) {
    // Opens the series by ID, for callers that hold only the ID. openSeries below takes the entity
    // itself. Both also restore focus.
    seriesVm.openSeriesById(seriesId)
    restoreFocus.value = true
    onSelectSection(MainSection.SERIES)
}

private fun openSeries(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    series: SeriesEntity,
) {
    seriesVm.openSeries(series)
    restoreFocus.value = true
    onSelectSection(MainSection.SERIES)
}

private fun runSearch(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    query: String,
) {
    searchVm.setQuery(query)
    // This flag stays true until handleSectionSelected clears it, which it does on the next
    // sidebar pick.
    trendingSearchActive.value = true
    restoreTrendingSearchFocus.value = false
    onSelectSection(MainSection.SEARCH)
}

private fun openSeriesFromSearch(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection>,
    series: SeriesEntity,
) {
    seriesVm.openSeries(series)
    // This records Series as the section search opened, and unlike openSeries it leaves
    // restoreFocus as it is.
    searchReturn.value = MainSection.SERIES
    onSelectSection(MainSection.SERIES)
}

private fun resumeMovie(
    scope: CoroutineScope,
    movieVm: MovieViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    movieId: Long,
    positionMs: Long,
) {
    // Same launch pattern as launchMovie, but it calls resumeMovieAt with the saved position.
    scope.launch { resumeMovieAt(movieVm, movieId, positionMs, selectedSection, homeVm,
        liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
}

private fun resumeEpisode(
    scope: CoroutineScope,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    episodeId: Long,
    startMs: Long,
) {
    // Same launch pattern as launchEpisode, but it calls resumeEpisodeAt with the saved position.
    scope.launch { resumeEpisodeAt(seriesVm, seriesId, episodeId, startMs, selectedSection,
        homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
}

private fun zapLiveChannel(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    channelId: Long,
    channels: List<ChannelEntity>,
) {
    // The channel list is passed on as given, so zapLiveChannelTo works from the caller's list and
    // not from one looked up here.
    scope.launch { zapLiveChannelTo(liveVm, channelId, channels, selectedSection, homeVm,
        subtitleController, player, restoreFocus, zapSource, playerMode) }
}

private fun launchTrending(
    scope: CoroutineScope,
    homeVm: HomeViewModel,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    selectedSection: MainSection,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    item: TrendingHomeItem,
    onNotInCatalog: () -> Unit,
) {
    // Whether onNotInCatalog is called is up to playTrending, and it may also switch sections
    // through onSelectSection.
    scope.launch {
        playTrending(homeVm, item, movieVm, onNotInCatalog, seriesVm, onSelectSection,
            selectedSection, liveVm, subtitleController, player, restoreFocus, zapSource,
            playerMode)
    }
}

/** Reveal a movie in the Movies library (no autoplay). */
private fun openMovieFromHome(
    movieVm: MovieViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    movie: MovieEntity,
) {
    // Focus is not restored, so the Movies screen can focus the movie it reveals.
    restoreFocus.value = false
    movieVm.revealMovie(movie)
    onSelectSection(MainSection.MOVIES)
}

/** Reveal a channel from search; [searchReturn] records Live TV as the section it opened. */
private fun revealChannel(
    liveVm: LiveViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    liveView: State<SettingsRepository.LiveView>,
    searchReturn: MutableState<MainSection>,
    channel: ChannelEntity,
) {
    restoreFocus.value = false
    // Switch the guide view to the list so the channel is shown there.
    if (liveView.liveViewOf() == SettingsRepository.LiveView.GUIDE) {
        // A list view already set is left alone. Only the GUIDE view is switched, and the change
        // goes through the view model rather than through this State.
        liveVm.setLiveView(SettingsRepository.LiveView.LIST)
    }
    liveVm.revealChannel(channel)
    // The return target is written before navigation, so Live TV sees it on arrival.
    searchReturn.value = MainSection.LIVE_TV
    onSelectSection(MainSection.LIVE_TV)
}

/*
 * Gathers the small helpers that the shell screen's callbacks use to read and write Compose state
 * holders and to hand slower work to a coroutine scope. Each helper receives the holders it
 * touches as State or MutableState parameters, so the caller owns all state and these functions
 * keep none of their own. Navigation helpers set their flags before calling onSelectSection, so
 * the flags are already in place when the section change is handled. Suspending work such as
 * zapping, reminders, subtitle loading and settings writes is launched on the given scope, and the
 * helper returns at once without waiting for it.
 */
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
