/*
 * Resumes a Home continue-watching target according to its kind: live targets tune a channel by
 * id, while movies and episodes start from the saved position. Each branch opens the fullscreen
 * player only after its async play call returns true, and passes the origin section that matches
 * the kind. The movie and episode branches also skip fullscreen when their view model's external
 * player flag is on.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.ContinueKind
import tv.own.owntv.features.home.ContinueTarget
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * Resumes Home's last watched item in the global player: a live channel, or a film or
 * episode from its saved position, honouring the external player preference.
 */
internal suspend fun continueLastWatched(
    target: ContinueTarget,
    liveVm: LiveViewModel,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    when (target.kind) {
        ContinueKind.LIVE -> {
            // Live targets use only the channel id; no saved position is passed.
            if (liveVm.ensurePlayingByIdAsync(target.channelId)) {
                openFullscreen(
                    selectedSection = selectedSection,
                    homeVm = homeVm,
                    liveVm = liveVm,
                    subtitleController = subtitleController,
                    player = player,
                    requestFocus = restoreFocus,
                    zapSource = zapSource,
                    playerMode = playerMode,
                    section = MainSection.LIVE_TV,
                )
            }
        }
        ContinueKind.MOVIE -> {
            // The external-player flag is read after the play call returns, so its value at that
            // moment decides whether fullscreen opens. A positionMs of 90000, for example, resumes
            // the movie at 1:30.
            if (movieVm.playByIdAsync(target.movieId, target.positionMs) &&
                !movieVm.externalPlayerOn.value
            ) {
                // Movies is the origin section here, matching where the movie belongs.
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
        ContinueKind.EPISODE -> {
            // The episode is found by series id and episode id, and the saved positionMs becomes
            // resumeMs.
            if (seriesVm.playFromHomeAsync(
                    seriesId = target.seriesId,
                    episodeId = target.episodeId,
                    resumeMs = target.positionMs,
                ) && !seriesVm.externalPlayerOn.value
            ) {
                // Series is the origin section, so an episode opens under Series rather than under
                // Home.
                openFullscreen(
                    selectedSection = selectedSection,
                    homeVm = homeVm,
                    liveVm = liveVm,
                    subtitleController = subtitleController,
                    player = player,
                    requestFocus = restoreFocus,
                    zapSource = zapSource,
                    playerMode = playerMode,
                    section = MainSection.SERIES,
                )
            }
        }
    }
}
