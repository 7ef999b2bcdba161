/*
 * Starts a movie by id at the given position and, if playback began while the external player is
 * off, calls openFullscreen with the movies section. The caller's shared Compose states for focus,
 * zap source and player mode are passed straight through, and the function must run in a coroutine
 * because both steps suspend.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun MovieViewModel.playMovieAndOpen(
    id: Long,
    pos: Long,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    val played = playByIdAsync(id, pos)
    // If playback failed, or the external player is on, the function returns without calling
    // openFullscreen.
    if (played && !externalPlayerOn.value) {
        openFullscreen(
            selectedSection = selectedSection,
            homeVm = homeVm,
            liveVm = liveVm,
            subtitleController = subtitleController,
            player = player,
            requestFocus = restoreFocus,
            zapSource = zapSource,
            playerMode = playerMode,
            section = MainSection.MOVIES,
        )
    }
}
