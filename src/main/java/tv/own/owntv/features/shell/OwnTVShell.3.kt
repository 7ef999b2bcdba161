/*
 * Turns remote shortcuts, back presses and continue requests into changes of the caller's shared
 * Compose state (player mode, shell layer, dialog and picker flags, zap source) and into
 * view-model calls. onShortcutAction maps each action to a callback or a guarded state change, and
 * the section-opening callback it receives drives section switches. openShortcutSection leaves a
 * fullscreen player, resets the target section's query state, then selects the section. handleBack
 * settles one back press by walking a fixed priority list, so each press undoes exactly one thing.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine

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
