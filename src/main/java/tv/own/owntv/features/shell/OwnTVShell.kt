/*
 * The shell: the OwnTVShell composable (the rail of sections beside the open section's screen, the
 * player over them, and the toasts and prompts that can come up anywhere) with the helpers it
 * hands its state holders to.
 *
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

import android.net.ConnectivityManager
import android.net.Network
import androidx.activity.compose.BackHandler
import tv.own.owntv.player.ExoPreviewSurface
import kotlin.math.sqrt
import kotlin.math.ceil
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.io.File
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.ChannelWithWatchedAt
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.model.MediaType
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
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.core.update.UpdateManager
import tv.own.owntv.features.downloads.DownloadsScreen
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.epg.GuideScreen
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeScreen
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.live.LiveScreen
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.more.MoreScreen
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.movies.MoviesScreen
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.features.search.SearchScreen
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.series.SeriesScreen
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.settings.SettingsScreen
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.features.shell.components.StagePlaylistMenu
import tv.own.owntv.features.sports.MatchScoreLine
import tv.own.owntv.features.sports.SportsHubScreen
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.sports.SportsSession
import tv.own.owntv.features.update.UpdateStatusToast
import tv.own.owntv.player.AudioNowPlayingBar
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LiveProgramme
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem
import tv.own.owntv.player.PlaybackEngine
import tv.own.owntv.player.PlaybackEngines
import tv.own.owntv.player.PlaybackSession
import tv.own.owntv.player.SleepTimer
import tv.own.owntv.ui.components.InAppToast
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.rememberInAppToast
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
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
private var MutableState<Rect?>.OwnTVShell_playlistPillBounds: Rect?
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

private fun setRestoreFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSearchReturn(state: MutableState<MainSection?>, value: MainSection?) {
    state.value = value
}

private fun setTrendingSearchActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRestoreTrendingSearchFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setOpenEpgAdd(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLiveBrowseReturnId(state: MutableState<Long?>): Long? = state.value

private fun setLiveBrowseReturnId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setPlayerMode(state: MutableState<PlayerMode>, value: PlayerMode) {
    state.value = value
}

private fun setShowLocalSubPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlaylistPillBounds(state: MutableState<Rect?>): Rect? = state.value

private fun setShowPlaylistPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun zapSourceValue(state: MutableState<MainSection?>): MainSection? = state.value

private fun setZapSource(state: MutableState<MainSection?>, value: MainSection?) {
    state.value = value
}

private fun catchupActiveValue(state: State<Boolean>): Boolean = state.value

private fun liveOnExoValue(state: State<Boolean>): Boolean = state.value

private fun miniHasFocusValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * section defaults to the current section. It is stored in zapSource so that exitFullscreenPlayback
 * can later tell whether the session started from Live TV. For example, opening from MOVIES clears
 * live-on-Exo but keeps subtitles, and opening from LIVE_TV does the reverse.
 */
fun openFullscreen(
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    requestFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    section: MainSection = selectedSection,
) {
    // restoreFocus stays false while the player is open; the exit paths set it back to true just
    // before calling focusRail.
    setRestoreFocus(requestFocus, false)
    setZapSource(zapSource, section)
    // The home preview stops so that it does not play underneath the player that is taking over.
    homeVm.stopPreview()
    // Only a Live TV source keeps the live-on-Exo state.
    if (section != MainSection.LIVE_TV) liveVm.clearLiveOnExo()
    // Only VOD sources keep the current subtitle state.
    if (section != MainSection.MOVIES && section != MainSection.SERIES &&
        section != MainSection.DOWNLOADS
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
    zapSource: MutableState<MainSection?>,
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
            continueLastWatched(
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
    zapSource: MutableState<MainSection?>,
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
    zapSource: MutableState<MainSection?>,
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
    zapSource: MutableState<MainSection?>,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
    startMs: Long,
) {
    // The Job is discarded, so the caller can't wait for or cancel the start. selectedSection is
    // passed as a plain value, so a later section change doesn't reach the coroutine.
    scope.launch { playMovieByIdAndOpen(movieVm, id, startMs, selectedSection, homeVm, liveVm,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    episodeId: Long,
    startMs: Long,
) {
    // Works like launchMovie, but the episode is found by both the series ID and the episode ID.
    scope.launch { playEpisodeAndOpen(seriesVm, seriesId, episodeId, startMs, selectedSection,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
) {
    // Unlike the VOD launchers, this takes no MovieViewModel or SeriesViewModel; only the Live TV
    // view model is passed on.
    scope.launch { playChannelByIdAndOpen(liveVm, id, selectedSection, homeVm, subtitleController,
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
    searchReturn: MutableState<MainSection?>,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    movieId: Long,
    positionMs: Long,
) {
    // Same launch pattern as launchMovie, but it calls playMovieAndOpen with the saved position.
    scope.launch { movieVm.playMovieAndOpen(movieId, positionMs, selectedSection, homeVm,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    episodeId: Long,
    startMs: Long,
) {
    // Same launch pattern as launchEpisode, but it calls playSeriesFromHomeAndOpen with the saved position.
    scope.launch { seriesVm.playSeriesFromHomeAndOpen(seriesId, episodeId, startMs, selectedSection,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    channelId: Long,
    channels: List<ChannelEntity>,
) {
    // The channel list is passed on as given, so ensureLivePlayingAndOpen works from the caller's list and
    // not from one looked up here.
    scope.launch { liveVm.ensureLivePlayingAndOpen(channelId, channels, selectedSection, homeVm,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    item: TrendingHomeItem,
    onNotInCatalog: () -> Unit,
) {
    // Whether onNotInCatalog is called is up to openTrendingItem, and it may also switch sections
    // through onSelectSection.
    scope.launch {
        homeVm.openTrendingItem(item, movieVm, onNotInCatalog, seriesVm, onSelectSection,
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
    searchReturn: MutableState<MainSection?>,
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
 * are passed to returnToWatchedChannelAndOpen in a coroutine, so this call returns before the resume runs.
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    val channelId = readLiveBrowseReturnId(liveBrowseReturnId)
    if (channelId != null) {
        scope.launch {
            liveVm.returnToWatchedChannelAndOpen(
                channelId, selectedSection, homeVm, subtitleController, player,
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
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    zap: List<ChannelEntity>,
) {
    scope.launch {
        zapToChannelAndOpen(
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
private fun onAutoFrameRateAccepted(scope: CoroutineScope, settingsRepo: SettingsRepository) {
    scope.launch { enableAutoFrameRatePrompt(settingsRepo) }
}

private fun onAutoFrameRateDeclined(scope: CoroutineScope, settingsRepo: SettingsRepository) {
    scope.launch { markAutoFrameRatePrompted(settingsRepo) }
}

private fun readSportsSession(sportsSession: State<SportsSession?>): SportsSession? = sportsSession.value

private fun readSportsConfig(sportsConfig: State<SportsConfig>): SportsConfig = sportsConfig.value

private fun setShowOtherChannels(showOtherChannels: MutableState<Boolean>, value: Boolean) {
    showOtherChannels.value = value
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
        switchToMatch(sportsPlayback, m, exitPlayer, onSelectSection, liveVm, previewChannel)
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
    setMultiview(multiview, openMultiview(previewChannelValue(previewChannel), emptyList()))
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
    scope.launch { applySubtitleFile(subtitleController, file, localSubToast, subtitleLoadFailed) }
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
    zapSource: MutableState<MainSection?>,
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
    scope.launch { dismissReminder(reminderManager, dueReminder) }
}

private fun readTimeshiftResumeAt(timeshiftResumeAt: State<Long?>): Long? = timeshiftResumeAt.value

/**
 * The holder is passed instead of its value, so the size saved is whatever miniSizePct holds when
 * cycleMiniPlayerSize reads it.
 */
private fun onMiniSizeChanged(
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    miniSizePct: State<Int>,
) {
    scope.launch { cycleMiniPlayerSize(settingsRepo, miniSizePct) }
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
    scope.launch { setMiniPlayerPosition(settingsRepo, miniPos) }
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

private fun setRestoreNoticeDismissed(restoreNoticeDismissed: MutableState<Boolean>, value: Boolean) {
    restoreNoticeDismissed.value = value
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
    scope.launch { dismissRestoreNotice(restoreSettings) }
}

/** The rail's sections, in order. */
private val railSections = MainSection.entries

/**
 * The shell, shown once a profile is loaded. [vm] holds the open section, the profile, its
 * playlists and the rail's counts and lines; the callbacks change them. [profiles] are offered by
 * the avatar's profile picker, and [onExit] closes the app.
 */
@Composable
fun OwnTVShell(
    vm: ShellViewModel,
    onSelectSection: (MainSection) -> Unit,
    onSetAvatar: (Int) -> Unit,
    onClearCustomAvatar: () -> Unit,
    onSetUiZoom: (Int) -> Unit,
    onSetFontCustomization: (FontCustomization) -> Unit,
    onSetActivePlaylist: (Long) -> Unit,
    profiles: List<ProfileEntity>,
    onSwitchProfile: (ProfileEntity) -> Unit,
    onExit: () -> Unit,
) {
    val selectedSection by vm.selectedSection.collectAsStateWithLifecycle()
    val profile by vm.profile.collectAsStateWithLifecycle()
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    val playlistNames by vm.playlistNames.collectAsStateWithLifecycle()
    val activePlaylist by vm.activePlaylist.collectAsStateWithLifecycle()
    val railCounts by vm.railCounts.collectAsStateWithLifecycle()
    val railDetails by vm.railDetails.collectAsStateWithLifecycle()

    val player: OwnTVPlayer = koinInject()
    val settingsRepo: SettingsRepository = koinInject()
    val reminderManager: ReminderManager = koinInject()
    val sportsPlayback: SportsPlayback = koinInject()
    val streamRegistry: OpenStreamRegistry = koinInject()
    val scope = rememberCoroutineScope()
    val liveVm: LiveViewModel = koinViewModel()
    val epgVm: EpgViewModel = koinViewModel()
    val searchVm: SearchViewModel = koinViewModel()
    val engines: PlaybackEngines = koinInject()
    val subtitleController: SubtitleController = koinInject()
    val playbackSession: PlaybackSession = koinInject()
    val sleepTimer: SleepTimer = koinInject()

    val focusedLayer = remember { mutableStateOf(ShellLayer.SIDEBAR) }
    val showExit = remember { mutableStateOf(false) }
    val showAvatarPicker = remember { mutableStateOf(false) }
    val showProfilePicker = remember { mutableStateOf(false) }
    val showPlaylistPicker = remember { mutableStateOf(false) }
    val playerMode = remember { mutableStateOf(PlayerMode.NONE) }
    val restoreFocus = remember { mutableStateOf(false) }
    val zapSource = remember { mutableStateOf<MainSection?>(null) }
    val searchReturn = remember { mutableStateOf<MainSection?>(null) }
    val playlistPillBounds = remember { mutableStateOf<Rect?>(null) }
    val sportsEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val moreEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val homeEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val vodEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val downloadsEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val settingsStart = remember { mutableStateOf(SettingsStart()) }
    val openEpgAdd = remember { mutableStateOf(false) }
    val goalToast = remember { mutableStateOf<MatchAlert?>(null) }
    val restoreNoticeDismissed = remember { mutableStateOf(false) }
    val updateToastDone = remember { mutableStateOf(false) }
    val showChangelog = remember { mutableStateOf(false) }
    val railFocus = remember { FocusRequester() }
    val playerFocus = remember { FocusRequester() }
    val miniEntryFocus = remember { FocusRequester() }
    val audioEntryFocus = remember { FocusRequester() }
    val toast = rememberInAppToast()
    val trendingSearchActive = remember { mutableStateOf(false) }
    val restoreTrendingSearchFocus = remember { mutableStateOf(false) }
    val shortcutKeyCode = remember { mutableStateOf(0) }
    val shortcutHoldJob = remember { mutableStateOf<Job?>(null) }
    val shortcutLongFired = remember { mutableStateOf(false) }
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val remoteShortcutsEnabled = settingsRepo.remoteShortcutsEnabled.collectAsStateWithLifecycle()
    val remoteShortcutBindings = settingsRepo.remoteShortcutBindings.collectAsStateWithLifecycle()
    val previewChannel = liveVm.previewChannel.collectAsStateWithLifecycle()
    val timeshiftStartMs by liveVm.timeshiftStartMs.collectAsStateWithLifecycle()
    val timeshifted = rememberUpdatedState(timeshiftStartMs != null)
    val timeline by liveVm.timelineProgrammes.collectAsStateWithLifecycle()

    val playing by player.current.collectAsStateWithLifecycle()
    val reminderMode = settingsRepo.reminderMode.collectAsStateWithLifecycle()
    val dueReminders by reminderManager.due.collectAsStateWithLifecycle(emptyList())
    val budgetRefusedAt by streamRegistry.budgetRefusedAt.collectAsStateWithLifecycle()
    val incompleteRestore by settingsRepo.incompleteRestore.collectAsStateWithLifecycle()
    val sportsConfig by settingsRepo.sportsConfig.collectAsStateWithLifecycle()
    val updateState by koinInject<UpdateManager>().state.collectAsStateWithLifecycle()
    val online = rememberOnline()

    val focusRail: () -> Unit = { runCatching { railFocus.requestFocus() } }
    val homeVm: HomeViewModel = koinViewModel()
    val movieVm: MovieViewModel = koinViewModel()
    val seriesVm: SeriesViewModel = koinViewModel()
    val liveBrowseReturnId = remember { mutableStateOf<Long?>(null) }
    val showChannelList = remember { mutableStateOf(false) }
    val showHistoryList = remember { mutableStateOf(false) }
    val catchupActive = liveVm.catchupActive.collectAsStateWithLifecycle()
    val liveView = liveVm.liveView.collectAsStateWithLifecycle()
    val continueTarget = homeVm.continueTarget.collectAsStateWithLifecycle()
    val resumeVideo: () -> Unit = {
        player.exitAudioOnly()
        runCatching { liveVm.previewEngine.exitAudioOnly() }
    }
    // Leaving the player saves progress and stops it; a live channel is then shown in the list it
    // was picked from.
    val exitPlayer: () -> Unit = {
        exitFullscreenPlayback(
            playerMode, player, zapSource, previewChannel, catchupActive, liveBrowseReturnId, selectedSection,
            showChannelList, showHistoryList, liveVm, movieVm, seriesVm, subtitleController, restoreFocus,
            resumeVideo, focusRail,
        )
    }
    val leavePlayerIfPresent: () -> Unit = { stopPlayerIfActive(playerMode, exitPlayer) }
    fun fullscreen(source: MainSection) {
        openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, source)
    }
    fun playMovieById(id: Long, startMs: Long) = launchMovie(
        scope, movieVm, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, id, startMs,
    )
    fun playEpisode(seriesId: Long, episodeId: Long, startMs: Long) = launchEpisode(
        scope, seriesVm, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode,
        seriesId, episodeId, startMs,
    )
    // A match with no channel waits on the Sports hub; otherwise its first channel plays.
    val switchToMatch: (Match) -> Unit = { match ->
        scope.launch {
            switchToMatch(sportsPlayback, match, leavePlayerIfPresent, onSelectSection, liveVm, previewChannel)
            if (sportsPlayback.session.value?.match?.key == match.key) fullscreen(MainSection.SPORTS)
        }
    }
    // Watching a reminder dismisses it, then tunes its channel.
    val watchReminder: (ReminderEntity) -> Unit = { reminder ->
        onReminderWatch(
            scope, reminderManager, liveVm, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource,
            playerMode, reminder,
        )
    }
    val continueLastWatched: () -> Unit = {
        onContinueLastWatched(
            selectedSection, continueTarget, player, homeVm, liveVm, movieVm, seriesVm, subtitleController, zapSource,
            playerMode, restoreFocus, scope,
        )
    }
    val dockedEngine: PlaybackEngine = engines.forType(playing?.type ?: MediaType.LIVE)
    val dockedZap: ((Int) -> Unit)? = if (zapSource.value == MainSection.LIVE_TV) liveVm::zap else null
    val openSection: (MainSection) -> Unit = { section ->
        openShortcutSection(
            section, leavePlayerIfPresent, epgVm, searchVm, playerMode, previewChannel, restoreFocus,
            trendingSearchActive, restoreTrendingSearchFocus, onSelectSection, scope, focusRail,
        )
    }
    // The playing engine keeps only its sound; the audio bar takes the focus.
    val enterAudioMode: () -> Unit = {
        player.enterAudioOnly()
        playerMode.value = PlayerMode.AUDIO
    }
    val dispatchRemoteShortcut: (RemoteShortcutAction) -> Unit = { action ->
        onShortcutAction(
            action = action,
            openShortcutSection = openSection,
            playlists = playlists,
            playerMode = playerMode,
            zapSource = zapSource,
            dockedEngine = dockedEngine,
            showPlaylistPicker = showPlaylistPicker,
            liveVm = liveVm,
            timeshifted = timeshifted,
            // Continue-watching comes with Home; mini and audio modes with the full player overlay.
            continueLastWatched = continueLastWatched,
            enterNowPlaying = {
                if (playerMode.value == PlayerMode.FULLSCREEN) runCatching { playerFocus.requestFocus() }
                else focusPlayerEntry(playerMode, miniEntryFocus, audioEntryFocus)
            },
            expandPlayer = { playerMode.value = PlayerMode.FULLSCREEN },
            toAudioMode = enterAudioMode,
            leavePlayerIfPresent = leavePlayerIfPresent,
        )
    }
    val remoteShortcutKeys = RemoteShortcutKeyHandler(
        backDispatcher, dockedEngine, dockedZap, remoteShortcutBindings, remoteShortcutsEnabled,
        shortcutKeyCode, shortcutHoldJob, shortcutLongFired, scope, dispatchRemoteShortcut, playerMode,
    )
    val stopForSleep = rememberUpdatedState(leavePlayerIfPresent)
    DisposableEffect(sleepTimer) { sleepTimerEffect(sleepTimer, stopForSleep) }
    DisposableEffect(playbackSession, liveVm) { playbackSessionEffect(playbackSession, liveVm, this) }
    val catchupUnavailable = stringResource(R.string.live_catchup_unavailable)
    LaunchedEffect(liveVm) { collectCatchupUnavailable(liveVm, toast, catchupUnavailable) }
    // A guide refresh that ends while the guide is not on screen tells its result here.
    val finishedMatch = remember { mutableStateOf<EpgMatchSummary?>(null) }
    val currentGuideOnScreen = rememberUpdatedState(selectedSection == MainSection.EPG)
    LaunchedEffect(epgVm) { collectFinishedMatches(epgVm, currentGuideOnScreen, finishedMatch) }
    readFinishedMatch(finishedMatch)?.let { summary ->
        val text = stringResource(R.string.shell_epg_matched, summary.matchedChannels, summary.channels)
        LaunchedEffect(summary) { showEpgMatchToast(toast, text, finishedMatch) }
    }
    // Multiview: the channels picked in Live TV's menu, one tile each.
    val enginePool: LiveEnginePool = koinInject()
    val multiviewTileCount = settingsRepo.multiviewTileCount.collectAsStateWithLifecycle()
    val multiview = remember { mutableStateOf<MultiviewState?>(null) }
    val multiviewPickFor = remember { mutableStateOf<Int?>(null) }
    val currentMultiview = rememberUpdatedState(multiview.value)
    DisposableEffect(Unit) { MultiviewDisposable(currentMultiview) }
    val openMultiview: (ChannelEntity?, List<ChannelEntity>) -> MultiviewState? = { focused, selected ->
        leavePlayerIfPresent()
        buildMultiviewFromSelection(liveVm, player, enginePool, streamRegistry, multiviewTileCount, focused, selected)
    }
    val sectionEntry: (MainSection) -> (() -> Boolean)? = { section ->
        when (section) {
            MainSection.SPORTS -> sportsEntry.value
            MainSection.MORE -> moreEntry.value
            MainSection.HOME -> homeEntry.value
            MainSection.MOVIES, MainSection.SERIES -> vodEntry.value
            MainSection.DOWNLOADS -> downloadsEntry.value
            else -> null
        }
    }

    BackHandler {
        handleBack(
            layer = focusedLayer,
            playerMode = playerMode,
            showAvatarPicker = showAvatarPicker,
            showPlaylistPicker = showPlaylistPicker,
            showExit = showExit,
            selectedSection = selectedSection,
            restoreFocus = restoreFocus,
            searchReturn = searchReturn,
            onSelectSection = onSelectSection,
            focusRail = focusRail,
            leavePlayerIfPresent = leavePlayerIfPresent,
        )
    }

    // Due reminders: switch to, announce or ask about the first one, as the setting says.
    val dueReminder = dueReminders.firstOrNull()
    val reminderText = dueReminder?.let { stringResource(R.string.shell_reminder_now, it.title) }
    LaunchedEffect(dueReminder?.id) {
        handleDueReminder(dueReminder, watchReminder, reminderText, toast, reminderManager, reminderMode)
    }
    // Goal alerts come while a live channel plays; each shows for a while.
    val isTunedLive = playerMode.value != PlayerMode.NONE && playing?.type == MediaType.LIVE
    LaunchedEffect(isTunedLive) { collectGoalToasts(isTunedLive, sportsPlayback, goalToast) }
    LaunchedEffect(goalToast.value) { clearGoalToastAfterDelay(goalToast) }
    val budgetText = stringResource(R.string.shell_budget_refused)
    LaunchedEffect(budgetRefusedAt) { if (budgetRefusedAt > 0L) toast.show(budgetText) }
    LaunchedEffect(updateState) { if (updateState is UpdateManager.State.Checking) updateToastDone.value = false }
    LaunchedEffect(Unit) {
        focusRail()
        // Onboarding's "add a guide" opens the guide sources in Settings.
        if (PendingShellRequest.addEpg) {
            PendingShellRequest.addEpg = false
            openSettingsForEpgAdd(onSelectSection, openEpgAdd)
        }
    }
    LaunchedEffect(playerMode.value) {
        when {
            playerMode.value == PlayerMode.FULLSCREEN -> runCatching { playerFocus.requestFocus() }
            restoreFocus.value -> {
                restoreFocus.value = false
                focusRail()
            }
        }
    }

    Box(Modifier.fillMaxSize().onPreviewKeyEvent(remoteShortcutKeys)) {
        Column(Modifier.fillMaxSize()) {
            if (!online) OfflineBanner()
            Row(Modifier.fillMaxSize()) {
                ShellRail(
                    selectedSection = selectedSection,
                    railCounts = railCounts,
                    railDetails = railDetails,
                    profile = profile,
                    playlistLabel = activePlaylist?.let { playlistNames[it.id] }.orEmpty(),
                    showPlaylistPill = playlists.size > 1,
                    railFocus = railFocus,
                    onLayer = { focusedLayer.value = it },
                    onSelect = { section ->
                        if (section == MainSection.SEARCH) searchReturn.value = null
                        handleSectionSelected(
                            searchVm, onSelectSection, trendingSearchActive, restoreTrendingSearchFocus,
                            playerMode, previewChannel, epgVm, restoreFocus, section,
                        )
                    },
                    onEnter = { section -> sectionEntry(section)?.invoke() == true },
                    onAvatar = { showProfilePicker.value = true },
                    onAvatarLong = { showAvatarPicker.value = true },
                    onPlaylistPill = { showPlaylistPicker.value = true },
                    playlistPillBounds = playlistPillBounds,
                )
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    when (selectedSection) {
                        MainSection.SPORTS -> SportsHubScreen(
                            vm = koinViewModel(),
                            onOpenMatch = switchToMatch,
                            onPlayChannel = { channel, channels ->
                                zapFromLive(scope, liveVm, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode, channel, channels)
                            },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { sportsEntry.value = it },
                            contentStart = 48.mpx,
                        )
                        MainSection.SEARCH -> SearchScreen(
                            onOpenChannel = { revealChannel(liveVm, onSelectSection, restoreFocus, liveView, searchReturn, it) },
                            vm = searchVm,
                            onOpenMovie = { revealSearchedMovie(movieVm, onSelectSection, restoreFocus, searchReturn, it) },
                            onOpenSeries = { openSeriesFromSearch(seriesVm, onSelectSection, searchReturn, it) },
                        )
                        MainSection.HOME -> HomeScreen(
                            onPlayMovie = { id, startMs ->
                                resumeMovie(scope, movieVm, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, id, startMs)
                            },
                            onPlayEpisode = { seriesId, episodeId, startMs ->
                                resumeEpisode(
                                    scope, seriesVm, selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource,
                                    playerMode, seriesId, episodeId, startMs,
                                )
                            },
                            onPlayChannel = { id, channels -> zapLiveChannel(scope, liveVm, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode, id, channels) },
                            onActivateTrending = { item, onUnavailable ->
                                launchTrending(
                                    scope, homeVm, movieVm, seriesVm, onSelectSection, selectedSection, liveVm, subtitleController, player,
                                    restoreFocus, zapSource, playerMode, item, onUnavailable,
                                )
                            },
                            onOpenTrendingSearch = { runSearch(searchVm, onSelectSection, trendingSearchActive, restoreTrendingSearchFocus, it) },
                            onOpenMovie = { openMovieFromHome(movieVm, onSelectSection, restoreFocus, it) },
                            onOpenSeries = { openSeries(seriesVm, onSelectSection, restoreFocus, it) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { homeEntry.value = it },
                        )
                        MainSection.MOVIES -> MoviesScreen(
                            onFullscreen = { fullscreen(MainSection.MOVIES) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { vodEntry.value = it },
                        )
                        MainSection.SERIES -> SeriesScreen(
                            onFullscreen = { fullscreen(MainSection.SERIES) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            restoreFocus = restoreFocus.value && playerMode.value == PlayerMode.NONE,
                            onRestored = { restoreFocus.value = false },
                            onEntryHook = { vodEntry.value = it },
                        )
                        MainSection.LIVE_TV -> LiveScreen(
                            onOpenPlayer = { fullscreen(MainSection.LIVE_TV) },
                            vm = liveVm,
                            onOpenMultiview = { setMultiview(multiview, openMultiview(null, liveVm.multiviewSelection.value)) },
                        )
                        MainSection.EPG -> GuideScreen(
                            onWatchChannel = { watchGuideChannel(liveVm, homeVm, restoreFocus, zapSource, playerMode, it, emptyList<ChannelEntity>()) },
                            onCatchup = { channel, programme -> catchupProgramme(liveVm, homeVm, restoreFocus, zapSource, playerMode, channel, programme) },
                            vm = epgVm,
                        )
                        MainSection.MORE -> MoreScreen(
                            profileName = profile?.name.orEmpty(),
                            playlistLabel = activePlaylist?.let { playlistNames[it.id] }.orEmpty(),
                            avatarId = profile?.avatarId ?: -1,
                            avatarPath = profile?.picturePath.orEmpty(),
                            onSwitchProfile = { showProfilePicker.value = true },
                            onPickAvatar = { showAvatarPicker.value = true },
                            onOpenSettings = { group, search ->
                                restoreFocus.value = true
                                openSettings(onSelectSection, settingsStart, group, search)
                            },
                            onPlayChannel = { id -> launchLiveChannel(scope, liveVm, selectedSection, homeVm, subtitleController, player, restoreFocus, zapSource, playerMode, id) },
                            onPlayMovie = ::playMovieById,
                            onPlayEpisode = ::playEpisode,
                            onOpenSeries = { openSeriesFromId(seriesVm, onSelectSection, restoreFocus, it) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { moreEntry.value = it },
                            restoreFocus = restoreFocus.value && playerMode.value == PlayerMode.NONE,
                            onRestored = { restoreFocus.value = false },
                        )
                        MainSection.SETTINGS -> SettingsScreen(
                            start = settingsStart.value,
                            openEpgAdd = openEpgAdd.value,
                            onEpgAddHandled = { openEpgAdd.value = false },
                            restoreFocus = restoreFocus.value && playerMode.value == PlayerMode.NONE,
                            onRestored = { restoreFocus.value = false },
                        )
                        MainSection.DOWNLOADS -> DownloadsScreen(onEntryHook = { downloadsEntry.value = it }, onPlayed = { fullscreen(MainSection.DOWNLOADS) })
                    }
                }
            }
        }

        when (playerMode.value) {
            PlayerMode.FULLSCREEN -> {
                // Registered after the sections' own handlers, so Back leaves the player before it
                // reaches the screen under it.
                BackHandler { leavePlayerIfPresent() }
                val live = playing?.type == MediaType.LIVE
                val vodKind by engines.vod.collectAsStateWithLifecycle()
                val resumeAt by liveVm.timeshiftResumeAt.collectAsStateWithLifecycle()
                val forceMpv by liveVm.forceMpv.collectAsStateWithLifecycle()
                val liveActions = remember(liveVm) { liveOverlayActions(liveVm) }
                val subtitleFailed = stringResource(R.string.overlay_subtitle_failed)
                FullscreenPlayerOverlay(
                    playing = playing,
                    programmes = if (live) timeline else emptyList(),
                    // Read after the VOD engine kind, so toggling it shows the other engine.
                    engine = vodKind.let { engines.forType(playing?.type ?: MediaType.LIVE) },
                    live = liveActions.takeIf { live },
                    timeshiftStartMs = timeshiftStartMs.takeIf { live },
                    timeshiftResumeAt = resumeAt.takeIf { live },
                    forceMpv = forceMpv,
                    subtitleDir = localSubtitleDir(LocalContext.current),
                    onLoadSubtitle = { scope.launch { applySubtitleFile(subtitleController, it, toast, subtitleFailed) } },
                    onToggleVodEngine = player::toggleVodEngine,
                    onMiniPlayer = { restoreMiniPlayer(playerMode, previewChannel, epgVm, restoreFocus, resumeVideo, focusRail) },
                    onAudioOnly = enterAudioMode,
                    modifier = Modifier.focusRequester(playerFocus),
                )
            }
            PlayerMode.MINI -> {
                val miniSize = settingsRepo.miniPlayerSizePct.collectAsStateWithLifecycle()
                val miniPos by settingsRepo.miniPlayerPosition.collectAsStateWithLifecycle()
                MiniPlayer(
                    playing = playing,
                    engine = dockedEngine,
                    sizePct = miniSize.value,
                    position = MiniPlayerPosition.fromName(miniPos),
                    onExpand = { playerMode.value = PlayerMode.FULLSCREEN },
                    onCycleSize = { onMiniSizeChanged(scope, settingsRepo, miniSize) },
                    onMove = { onMiniPositionChanged(scope, settingsRepo, MiniPlayerPosition.fromName(miniPos)) },
                    focus = miniEntryFocus,
                )
            }
            PlayerMode.AUDIO -> {
                val favourites by liveVm.favoriteIds.collectAsStateWithLifecycle()
                val live = playing?.type == MediaType.LIVE
                AudioModeBar(
                    engine = dockedEngine,
                    title = playing?.title.orEmpty(),
                    isLive = live,
                    zap = dockedZap,
                    favActive = live && playing?.itemId?.let(favourites::contains) == true,
                    onToggleFavourite = { liveVm.playingChannel.value?.let(liveVm::toggleFavorite) },
                    onExpandVideo = { playerMode.value = PlayerMode.FULLSCREEN },
                    onExit = leavePlayerIfPresent,
                    focus = audioEntryFocus,
                )
            }
            PlayerMode.NONE -> Unit
        }

        // Back from the search Home opened for a trending title returns to Home.
        if (trendingSearchActive.value && selectedSection == MainSection.SEARCH) {
            BackHandler { closeTrendingSearch(onSelectSection, trendingSearchActive, restoreTrendingSearchFocus, restoreFocus) }
        }
        multiviewValue(multiview)?.let { grid ->
            MultiviewGrid(
                grid = grid,
                onPlay = { channel -> playChannelFullscreen(grid, liveVm, multiview, multiviewPickFor, playerMode, channel) },
                onPick = { tile -> pickMultiviewTile(liveVm, multiviewPickFor, tile) },
            )
            val pickFor = multiviewPickForValue(multiviewPickFor)
            val browsing by liveVm.showCategoryBrowser.collectAsStateWithLifecycle()
            if (pickFor != null && browsing) {
                val channels by liveVm.visibleChannels.collectAsStateWithLifecycle()
                StagePopup(onDismiss = { liveVm.hideCategoryBrowser() }, title = stringResource(R.string.shell_multiview_pick)) {
                    channels.forEach { channel ->
                        StageMenuItem(title = channel.name, onClick = {
                            grid.fill(pickFor, channel)
                            setMultiviewPickFor(multiviewPickFor, null)
                            liveVm.hideCategoryBrowser()
                        })
                    }
                }
            }
            BackHandler { exitMultiview(grid, leavePlayerIfPresent, multiview, multiviewPickFor) }
        }
        goalToast.value?.let { alert ->
            GoalToast(alert, sportsPlayback, sportsConfig.spoilerFree) {
                goalToast.value = null
                switchToMatch(alert.match)
            }
        }
        incompleteRestore?.takeUnless { restoreNoticeDismissed.value }?.let { marker ->
            RestoreNotice(marker) { onRestoreNoticeDismiss(scope, restoreNoticeDismissed, settingsRepo) }
        }
        if (updateState != UpdateManager.State.Idle && !updateToastDone.value) {
            UpdateStatusToast(
                onDone = { updateToastDone.value = true },
                onViewChangelog = { showChangelog.value = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(32.mpx),
            )
        }
        InAppToast(toast)
    }

    if (showChangelog.value) {
        (updateState as? UpdateManager.State.Available)?.let { available ->
            val updates: UpdateManager = koinInject()
            StagePopup(
                onDismiss = { showChangelog.value = false },
                title = stringResource(R.string.update_available),
                subtitle = available.info.version,
            ) {
                Text(available.info.notes, color = StageColors.body, style = stageText(18, 500))
                Spacer(Modifier.height(18.mpx))
                StageButton(stringResource(R.string.shell_update_download), onClick = {
                    showChangelog.value = false
                    updates.download()
                })
            }
        } ?: run { showChangelog.value = false }
    }
    if (reminderMode.value == SettingsRepository.ReminderMode.ASK && dueReminder != null && reminderText != null) {
        StageConfirm(
            title = reminderText,
            body = stringResource(R.string.shell_reminder_body),
            confirmLabel = stringResource(R.string.shell_reminder_watch),
            onConfirm = { watchReminder(dueReminder) },
            onCancel = { onReminderDismiss(scope, reminderManager, dueReminder) },
        )
    }
    // The first video that tells its frame rate asks once whether the display should follow it.
    val autoFrameRate by settingsRepo.autoFrameRate.collectAsStateWithLifecycle()
    val afrPrompted by settingsRepo.autoFrameRatePrompted.collectAsStateWithLifecycle()
    val activeFps = engines.exo.frameRate.collectAsStateWithLifecycle()
    val fps = readActiveFps(activeFps)
    if (playerMode.value == PlayerMode.FULLSCREEN && fps != null && !autoFrameRate && !afrPrompted) {
        StageConfirm(
            title = stringResource(R.string.shell_afr_title),
            body = stringResource(R.string.shell_afr_body, NumberFormat.getInstance().format(fps)),
            confirmLabel = stringResource(R.string.shell_afr_confirm),
            onConfirm = { onAutoFrameRateAccepted(scope, settingsRepo) },
            onCancel = { onAutoFrameRateDeclined(scope, settingsRepo) },
        )
    }
    if (showPlaylistPicker.value) {
        StagePlaylistMenu(
            playlists = playlists,
            activePlaylistId = activePlaylist?.id ?: 0L,
            label = activePlaylist?.let { playlistNames[it.id] }.orEmpty(),
            anchorBounds = playlistPillBounds.value,
            onSelect = { onSetActivePlaylist(it.id) },
            onDismiss = { showPlaylistPicker.value = false },
            names = playlistNames,
        )
    }
    if (showProfilePicker.value) {
        StagePopup(onDismiss = { showProfilePicker.value = false }, title = stringResource(R.string.shell_profiles_title)) {
            profiles.forEach { p ->
                StageMenuItem(
                    title = p.name,
                    onClick = {
                        showProfilePicker.value = false
                        if (p.id != profile?.id) onSwitchProfile(p)
                    },
                    isSelected = p.id == profile?.id,
                    selectedLabel = if (p.id == profile?.id) "✓" else null,
                )
            }
        }
    }
    if (showAvatarPicker.value) {
        StagePopup(onDismiss = { showAvatarPicker.value = false }, title = stringResource(R.string.shell_avatar_title)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
                repeat(AVATAR_COUNT) { id ->
                    StageSurface(
                        onClick = {
                            showAvatarPicker.value = false
                            onSetAvatar(id)
                            // A built-in avatar replaces the profile's own picture.
                            if (profile?.picturePath != null) onClearCustomAvatar()
                        },
                        radius = 30.mpx,
                        modifier = Modifier.size(60.mpx),
                        selected = profile?.avatarId == id,
                        contentAlignment = Alignment.Center,
                    ) { OwnTVAvatar(id, Modifier.size(48.mpx)) }
                }
            }
        }
    }
    if (showExit.value) {
        StageConfirm(
            title = stringResource(R.string.shell_exit_title),
            body = stringResource(R.string.shell_exit_body),
            confirmLabel = stringResource(R.string.shell_exit_confirm),
            onConfirm = {
                showExit.value = false
                player.stop()
                onExit()
            },
            onCancel = { showExit.value = false },
            destructive = true,
        )
    }
}

private fun openShortcutSection(
    section: MainSection,
    leavePlayerIfPresent: () -> Unit,
    epgVm: EpgViewModel,
    searchVm: SearchViewModel,
    playerMode: MutableState<PlayerMode>,
    previewChannel: State<ChannelEntity?>,
    restoreFocus: MutableState<Boolean>,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    onSelectSection: (MainSection) -> Unit,
    scope: CoroutineScope,
    focusRail: () -> Unit,
) {
    // Only fullscreen is collapsed; a mini or audio player stays up while the section changes.
    if (playerMode.value == PlayerMode.FULLSCREEN) {
        leavePlayerIfPresent()
    }
    when (section) {
        MainSection.EPG -> {
            // Carry the previewed channel into the Guide.
            previewChannel.value?.let(epgVm::noteChannelTuned)
            // The Guide always opens unfiltered, whatever query or category was set before.
            epgVm.setQuery("")
            epgVm.setCategoryFilter(null)
            restoreFocus.value = true
        }
        MainSection.SEARCH -> {
            // Search always opens with an empty query and both trending flags off.
            searchVm.setQuery("")
            trendingSearchActive.value = false
            restoreTrendingSearchFocus.value = false
        }
        else -> Unit
    }
    // Selection happens after the per-section resets, so the section opens with its cleared state.
    onSelectSection(section)
    // Every section except the Guide asks for rail focus in a launched coroutine, which runs after
    // this handler returns; the Guide relies on restoreFocus set above instead.
    if (section != MainSection.EPG) {
        scope.launch { focusRail() }
    }
}

/**
 * Only the size of playlists is read, so its element type does not matter.
 */
private fun onShortcutAction(
    action: RemoteShortcutAction,
    openShortcutSection: (MainSection) -> Unit,
    playlists: List<*>,
    playerMode: MutableState<PlayerMode>,
    zapSource: MutableState<MainSection?>,
    dockedEngine: PlaybackEngine,
    showPlaylistPicker: MutableState<Boolean>,
    liveVm: LiveViewModel,
    timeshifted: State<Boolean>,
    continueLastWatched: () -> Unit,
    enterNowPlaying: () -> Unit,
    expandPlayer: () -> Unit,
    toAudioMode: () -> Unit,
    leavePlayerIfPresent: () -> Unit,
) {
    when (action) {
        RemoteShortcutAction.OPEN_HOME -> openShortcutSection(MainSection.HOME)
        RemoteShortcutAction.OPEN_LIVE_TV -> openShortcutSection(MainSection.LIVE_TV)
        RemoteShortcutAction.OPEN_MOVIES -> openShortcutSection(MainSection.MOVIES)
        RemoteShortcutAction.OPEN_SERIES -> openShortcutSection(MainSection.SERIES)
        RemoteShortcutAction.OPEN_GUIDE -> openShortcutSection(MainSection.EPG)
        RemoteShortcutAction.OPEN_SEARCH -> openShortcutSection(MainSection.SEARCH)
        // The profile-switcher action does nothing here.
        RemoteShortcutAction.OPEN_PROFILE_SWITCHER -> {}
        RemoteShortcutAction.OPEN_PLAYLIST_SWITCHER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) {
                leavePlayerIfPresent()
            }
            // With zero or one playlist a fullscreen player is still left, but no picker opens.
            if (playlists.size > 1) showPlaylistPicker.value = true
        }
        RemoteShortcutAction.OPEN_SETTINGS -> openShortcutSection(MainSection.SETTINGS)
        RemoteShortcutAction.OPEN_DOWNLOADS -> openShortcutSection(MainSection.DOWNLOADS)
        RemoteShortcutAction.CONTINUE_LAST_WATCHED -> continueLastWatched()
        RemoteShortcutAction.FOCUS_NOW_PLAYING -> enterNowPlaying()
        RemoteShortcutAction.EXPAND_NOW_PLAYING -> {
            // Expanding applies only from MINI or AUDIO; in FULLSCREEN or NONE the action is
            // ignored.
            if (playerMode.value == PlayerMode.MINI ||
                playerMode.value == PlayerMode.AUDIO
            ) expandPlayer()
        }
        RemoteShortcutAction.ENTER_MINI_PLAYER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) leavePlayerIfPresent()
        }
        RemoteShortcutAction.ENTER_AUDIO_MODE -> {
            // Audio mode is entered only from FULLSCREEN or MINI.
            if (playerMode.value == PlayerMode.FULLSCREEN ||
                playerMode.value == PlayerMode.MINI
            ) toAudioMode()
        }
        RemoteShortcutAction.PLAY_PAUSE -> {
            // Play/pause goes to the docked engine in any mode except NONE.
            if (playerMode.value != PlayerMode.NONE) {
                dockedEngine.togglePlayPause()
            }
        }
        RemoteShortcutAction.PREVIOUS_CHANNEL -> {
            // Previous channel applies only while the active playback was started from Live TV, as
            // recorded in zapSource.
            if (playerMode.value != PlayerMode.NONE &&
                zapSource.value == MainSection.LIVE_TV
            ) liveVm.previousChannel()
        }
        RemoteShortcutAction.RETURN_TO_LIVE -> {
            // Besides coming from Live TV, the stream must be timeshifted; a stream already at the
            // live edge is left alone.
            if (playerMode.value != PlayerMode.NONE &&
                zapSource.value == MainSection.LIVE_TV &&
                timeshifted.value
            ) {
                liveVm.goToLive()
            }
        }

        // These actions are listed rather than covered by an else, so a newly added action must be
        // handled here before the when compiles.
        RemoteShortcutAction.OPEN_SUBTITLE_CONTROLS,
        RemoteShortcutAction.OPEN_AUDIO_CONTROLS,
        RemoteShortcutAction.OPEN_ASPECT_CONTROLS,
        RemoteShortcutAction.TOGGLE_PLAYBACK_INFO,
        RemoteShortcutAction.PAGE_TOWARD_FIRST,
        RemoteShortcutAction.PAGE_TOWARD_LAST,
        RemoteShortcutAction.JUMP_TO_FIRST,
        RemoteShortcutAction.JUMP_TO_LAST,
            -> Unit
    }
}

/**
 * Hooks the live "previous channel" action into the playback session while the
 * effect is active, and releases it again on dispose.
 */
private fun playbackSessionEffect(
    playbackSession: PlaybackSession,
    liveVm: LiveViewModel,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult = run {
    // Registration happens as soon as the effect body runs. The lambda captures liveVm, so it
    // calls previousChannel on the view model that was passed in when the effect started.
    playbackSession.setLivePrevious { liveVm.previousChannel() }
    // Passing null on dispose clears the callback, so the session stops holding the lambda and the
    // view model it captures once the effect leaves composition or restarts with new keys.
    disposableEffect.onDispose { playbackSession.setLivePrevious(null) }
}

/**
 * This returns whatever lambda the State holds at the moment of the call.
 */
private fun stopForSleepValue(
    stopForSleep: State<() -> Unit>
): () -> Unit = stopForSleep.value

private fun DisposableEffectScope.sleepTimerEffect(
    sleepTimer: SleepTimer,
    stopForSleep: State<() -> Unit>,
): DisposableEffectResult {
    // The lambda reads stopForSleep when the timer fires, not when it is registered, so replacing
    // the State's lambda takes effect without re-running this effect.
    sleepTimer.stopPlayback = { stopForSleepValue(stopForSleep).invoke() }
    return onDispose {
        // After disposal the timer holds no callback into this composition's state.
        sleepTimer.stopPlayback = null
    }
}

private fun handleSectionSelected(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    playerMode: MutableState<PlayerMode>,
    previewChannel: State<ChannelEntity?>,
    epgVm: EpgViewModel,
    restoreFocus: MutableState<Boolean>,
    section: MainSection,
) {
    // Sidebar: fresh search screen (no trending UI on entry).
    if (trendingSearchActive.value || section == MainSection.SEARCH) {
        searchVm.setQuery("")
        trendingSearchActive.value = false
        restoreTrendingSearchFocus.value = false
    }
    // This only runs when a player is open (mode is not NONE). If no preview channel is set,
    // nothing is reported to the guide, but restoreFocus is still set to true.
    if (section == MainSection.EPG && playerMode.value != PlayerMode.NONE) {
        previewChannel.value?.let(epgVm::noteChannelTuned)
        restoreFocus.value = true
    }
    // Navigation comes last, so the new section already sees the cleared query and flags.
    onSelectSection(section)
}

/** Opens Settings at [group] (or its search), as More's rows ask. */
private fun openSettings(
    onSelectSection: (MainSection) -> Unit,
    settingsStart: MutableState<SettingsStart>,
    group: Int? = null,
    search: Boolean = false,
) {
    // The defaults, group null and search false, are stored in SettingsStart as they are, and
    // Settings reads them once it is selected.
    settingsStart.value = SettingsStart(group, search)
    onSelectSection(MainSection.SETTINGS)
}

/** Built-in avatars the picker offers (OwnTVAvatar's colours). */
private const val AVATAR_COUNT = 10

@Composable
private fun ShellRail(
    selectedSection: MainSection,
    railCounts: Map<MainSection, Int>,
    railDetails: RailDetails,
    profile: ProfileEntity?,
    playlistLabel: String,
    showPlaylistPill: Boolean,
    railFocus: FocusRequester,
    onLayer: (ShellLayer) -> Unit,
    onSelect: (MainSection) -> Unit,
    onEnter: (MainSection) -> Boolean,
    onAvatar: () -> Unit,
    onAvatarLong: () -> Unit,
    onPlaylistPill: () -> Unit,
    playlistPillBounds: MutableState<Rect?>,
) {
    Column(
        Modifier
            .width(300.mpx)
            .fillMaxHeight()
            .background(StageColors.wash.copy(alpha = 0.6f))
            .padding(horizontal = 16.mpx, vertical = 24.mpx)
            .onFocusChanged { onLayer(if (it.hasFocus) ShellLayer.SIDEBAR else ShellLayer.CONTENT) },
        verticalArrangement = Arrangement.spacedBy(6.mpx),
    ) {
        StageSurface(onClick = onAvatar, onLongClick = onAvatarLong, radius = 18.mpx, modifier = Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(10.mpx),
                horizontalArrangement = Arrangement.spacedBy(12.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OwnTVAvatar(profile?.avatarId ?: -1, Modifier.size(40.mpx), pictureUrl = profile?.picturePath)
                Text(profile?.name.orEmpty(), style = stageText(19, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (showPlaylistPill) {
            StagePill(
                text = playlistLabel,
                onClick = onPlaylistPill,
                modifier = Modifier.onGloballyPositioned { playlistPillBounds.value = it.boundsInRoot() },
                trailing = OwnTVIcon.CHEVRON_DOWN,
            )
        }
        Spacer(Modifier.height(8.mpx))
        railSections.forEach { section ->
            val selected = section == selectedSection
            StageSurface(
                onClick = { onSelect(section) },
                radius = 18.mpx,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (selected) Modifier.focusRequester(railFocus) else Modifier)
                    .onPreviewKeyEvent { e ->
                        e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight && onEnter(section)
                    },
                selected = false,
                contentAlignment = Alignment.CenterStart,
            ) { focused ->
                Row(
                    Modifier.padding(horizontal = 14.mpx, vertical = 10.mpx),
                    horizontalArrangement = Arrangement.spacedBy(14.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OwnTVIcon(sectionIcon(section), if (selected && !focused) StageColors.accentSoft else StageColors.text, Modifier.size(24.mpx))
                    Column(Modifier.weight(1f)) {
                        Text(
                            sectionLabel(section),
                            color = if (focused) Color.Unspecified else if (selected) StageColors.text else StageColors.itemText,
                            style = stageText(19, 700),
                            maxLines = 1,
                        )
                        railDetail(section, railDetails)?.let {
                            Text(it, style = stageText(14, 500), maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (focused) Color.Unspecified else StageColors.dim)
                        }
                    }
                    railCounts[section]?.takeIf { it > 0 }?.let {
                        Text(it.toString(), style = stageText(15, 700), color = if (focused) Color.Unspecified else StageColors.dim)
                    }
                }
            }
        }
    }
}

@Composable
private fun sectionLabel(section: MainSection): String = stringResource(
    when (section) {
        MainSection.HOME -> R.string.shell_nav_home
        MainSection.LIVE_TV -> R.string.common_nav_live_tv
        MainSection.EPG -> R.string.shell_nav_guide
        MainSection.MOVIES -> R.string.shell_nav_movies
        MainSection.SERIES -> R.string.common_nav_series
        MainSection.SPORTS -> R.string.sports_title
        MainSection.SEARCH -> R.string.shell_nav_search
        MainSection.DOWNLOADS -> R.string.shell_nav_downloads
        MainSection.MORE -> R.string.shell_nav_more
        MainSection.SETTINGS -> R.string.common_nav_settings
    },
)

private fun sectionIcon(section: MainSection): OwnTVIcon = when (section) {
    MainSection.HOME -> OwnTVIcon.SPARKLE
    MainSection.LIVE_TV -> OwnTVIcon.LIVE_TV
    MainSection.EPG -> OwnTVIcon.EPG
    MainSection.MOVIES -> OwnTVIcon.MOVIES
    MainSection.SERIES -> OwnTVIcon.SERIES
    MainSection.SPORTS -> OwnTVIcon.STAR
    MainSection.SEARCH -> OwnTVIcon.LIST
    MainSection.DOWNLOADS -> OwnTVIcon.DOWNLOADS
    MainSection.MORE -> OwnTVIcon.PROFILES
    MainSection.SETTINGS -> OwnTVIcon.SETTINGS
}

/**
 * The multiview tiles, in a square-ish grid: OK on a playing tile plays its channel fullscreen, on
 * an empty one picks a channel for it.
 */
@Composable
private fun MultiviewGrid(grid: MultiviewState, onPlay: (ChannelEntity) -> Unit, onPick: (Int) -> Unit) {
    val columns = ceil(sqrt(grid.tiles.size.toDouble())).toInt()
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(24.mpx), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        grid.tiles.withIndex().chunked(columns).forEach { row ->
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
                row.forEach { (index, tile) ->
                    StageSurface(
                        onClick = { tile.channel?.let(onPlay) ?: onPick(index) },
                        radius = 12.mpx,
                        modifier = Modifier.weight(1f).fillMaxHeight().then(if (index == 0) Modifier.focusRequester(first) else Modifier),
                    ) { _ ->
                        Box(Modifier.fillMaxSize()) {
                            tile.engine?.let { ExoPreviewSurface(it, Modifier.fillMaxSize()) }
                            Text(
                                tile.channel?.name ?: stringResource(R.string.shell_multiview_empty),
                                Modifier.align(Alignment.BottomStart).padding(12.mpx),
                                style = stageText(17, 700),
                                maxLines = 1,
                            )
                            if (tile.refusedAt > 0L) {
                                Text(stringResource(R.string.shell_budget_refused), Modifier.align(Alignment.Center), color = StageColors.dim, style = stageText(15, 600))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A goal alert: the match's score line and the scorer; picking it switches to the match. */
@Composable
private fun GoalToast(alert: MatchAlert, playback: SportsPlayback, spoilerFree: Boolean, onOpen: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        StageSurface(onClick = onOpen, radius = 20.mpx, modifier = Modifier.padding(32.mpx), contentModifier = Modifier.stageGlass(20.mpx)) {
            Column(Modifier.padding(18.mpx)) {
                MatchScoreLine(playback, alert.match, spoilerFree)
                Text(stringResource(R.string.shell_goal_scorer, alert.scorer), color = StageColors.muted, style = stageText(16, 600))
            }
        }
    }
}

/** Says a restore was left unfinished until dismissed. */
@Composable
private fun RestoreNotice(marker: String, onDismiss: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(32.mpx), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.stageGlass(20.mpx).padding(18.mpx),
            horizontalArrangement = Arrangement.spacedBy(18.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.shell_restore_incomplete, marker), color = StageColors.text, style = stageText(18, 600))
            StageButton(stringResource(R.string.shell_restore_ok), onClick = onDismiss, compact = true)
        }
    }
}

/** Whether the device has a network, following its changes. */
@Composable
private fun rememberOnline(): Boolean {
    val context = LocalContext.current
    val online = remember { mutableStateOf(true) }
    DisposableEffect(context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                online.value = true
            }

            override fun onLost(network: Network) {
                online.value = cm?.activeNetwork != null
            }
        }
        if (cm != null) {
            online.value = cm.activeNetwork != null
            runCatching { cm.registerDefaultNetworkCallback(callback) }
        }
        onDispose { runCatching { cm?.unregisterNetworkCallback(callback) } }
    }
    return online.value
}

private inline fun handleBack(
    layer: MutableState<ShellLayer>,
    playerMode: MutableState<PlayerMode>,
    showAvatarPicker: MutableState<Boolean>,
    showPlaylistPicker: MutableState<Boolean>,
    showExit: MutableState<Boolean>,
    selectedSection: MainSection,
    restoreFocus: MutableState<Boolean>,
    searchReturn: MutableState<MainSection?>,
    onSelectSection: (MainSection) -> Unit,
    focusRail: () -> Unit,
    leavePlayerIfPresent: () -> Unit,
) {
    // The first matching branch wins. For example, with the player fullscreen and the exit dialog
    // shown, the first press only leaves the player and a second press hides the dialog.
    when {
        playerMode.value == PlayerMode.FULLSCREEN -> leavePlayerIfPresent()
        showAvatarPicker.value -> showAvatarPicker.value = false
        showPlaylistPicker.value -> showPlaylistPicker.value = false
        showExit.value -> showExit.value = false
        // Back from Settings returns to MORE and requests focus restoration.
        selectedSection == MainSection.SETTINGS -> {
            restoreFocus.value = true
            onSelectSection(MainSection.MORE)
        }
        // searchReturn holds the section that was reached from Search; back from its content goes
        // to Search, while back from the sidebar falls through.
        searchReturn.value == selectedSection &&
            layer.value != ShellLayer.SIDEBAR -> returnToSearch(onSelectSection, searchReturn)
        // From the sidebar, back asks to exit; from anywhere else it first moves focus to the
        // rail, so exiting takes two presses.
        layer.value == ShellLayer.SIDEBAR -> showExit.value = true
        else -> focusRail()
    }
}

private inline fun returnToSearch(
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection?>,
) {
    // Cleared before selecting Search, so a later back press no longer matches the return branch.
    searchReturn.value = null
    onSelectSection(MainSection.SEARCH)
}


/*
 * Builds two pieces of shell text: a centred offline banner drawn on a glass surface, and the
 * optional detail line for a rail section. railDetail picks, for each section, the RailDetails
 * fields it needs and formats them through string resources. It returns null when that data is
 * absent, so the caller can leave the line out.
 */
/** Full-width glass banner with the offline message, centred. */
@Composable
private fun OfflineBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .stageGlass(0.dp, true)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.content_offline_banner),
            color = StageColors.text,
            style = stageText(size = 25, weight = 600),
        )
    }
}

/** Secondary detail line for a rail section, or null when there is nothing to show. */
@Composable
private fun railDetail(
    section: MainSection,
    d: RailDetails,
): String? {
    return when (section) {
        MainSection.LIVE_TV -> d.lastChannel?.let {
            stringResource(R.string.shell_rail_detail_last, it)
        }
        MainSection.MOVIES -> d.resumeMovie?.let {
            stringResource(R.string.shell_rail_detail_resume, it)
        }
        MainSection.SERIES -> d.episode?.let {
            // The season and episode pill is formatted first and placed inside the show string,
            // which is then wrapped in the resume or next template.
            val pill = stringResource(R.string.content_season_episode, it.season, it.episode)
            val show = stringResource(R.string.shell_rail_detail_episode, it.series, pill)
            stringResource(if (it.resume) R.string.shell_rail_detail_resume else R.string.shell_rail_detail_next, show)
        }
        // A count of zero gives null. A nonzero count still needs downloadProgress, because a null
        // progress leaves pct null and drops the line. The count is passed as both the plural
        // quantity and the first argument.
        MainSection.DOWNLOADS -> d.downloading.takeIf { it != 0 }?.let { n ->
            val pct = d.downloadProgress?.let {
                // The percent instance multiplies by 100, so a progress of 0.45 formats as 45% in
                // English, using the first configured locale.
                NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0]).format(it)
            }
            pct?.let { p ->
                pluralStringResource(R.plurals.shell_rail_detail_downloads, n, n, p)
            }
        }
        // Only MORE always has a detail line, whatever RailDetails holds.
        MainSection.MORE -> stringResource(R.string.shell_rail_detail_more)
        else -> null // Other sections have no detail line.
    }
}
