/*
 * Plays a movie by id from position pos. It then opens the in-app fullscreen player under the
 * movies section, but only if the play call returns true and externalPlayerOn is false.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun playMovieByIdAndOpen(
    movieVm: MovieViewModel,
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
    // Order matters here: externalPlayerOn is read only after playByIdAsync has returned true. If
    // that call returns false, the flag is never checked.
    if (movieVm.playByIdAsync(id, pos) && !movieVm.externalPlayerOn.value) {
        openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, MainSection.MOVIES)
    }
}
