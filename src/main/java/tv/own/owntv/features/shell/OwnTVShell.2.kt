/*
 * Top-level helpers for the TV shell that switch the player between full-screen, mini, audio-only
 * and closed, tear down multiview, hook up the sleep timer and move focus. The caller owns the
 * Compose state holders (playerMode, restoreFocus, zapSource, multiview, multiviewPickFor) and
 * passes them in, so every helper changes the same shared shell state. The one-line functions read
 * or write a single State so the larger helpers stay short. Order matters in the transitions: the
 * live return channel is captured and VOD progress saved before the mode is reset and the player
 * stopped, and restoreFocus is set before focusRail runs.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import tv.own.owntv.core.database.dao.ChannelWithWatchedAt
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine
import tv.own.owntv.player.SleepTimer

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

/**
 * This returns whatever lambda the State holds at the moment of the call.
 */
private fun stopForSleepValue(
    stopForSleep: State<() -> Unit>
): () -> Unit = stopForSleep.value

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
