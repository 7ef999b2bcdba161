/*
 * Rechecks a trending home item before acting on it. A movie is played by id and opened
 * fullscreen. A series is opened in the series view model, and the app switches to the series
 * section instead of playing. If the item cannot be resolved, or the movie fails to play,
 * onUnavailable runs. The shared states are passed to openFullscreen, or used for focus restore.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun HomeViewModel.openTrendingItem(
    selected: TrendingHomeItem,
    movieVm: MovieViewModel,
    onUnavailable: () -> Unit,
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    selectedSection: MainSection,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    // The item passed in is not used directly; only the revalidated result chooses the branch, and
    // null means it is no longer available.
    when (val resolved = revalidateTrendingItem(selected)) {
        is TrendingHomeItem.Movie -> {
            // No position is passed here, unlike playMovieAndOpen.
            val played = movieVm.playByIdAsync(resolved.movie.id)
            if (!played) {
                onUnavailable()
            } else if (!movieVm.externalPlayerOn.value) {
                openFullscreen(
                    selectedSection = selectedSection,
                    homeVm = this,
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
        is TrendingHomeItem.Series -> {
            seriesVm.openSeries(resolved.series)
            // Focus restore is set before the section changes, so the flag is already true when
            // the series section is selected.
            restoreFocus.value = true
            onSelectSection(MainSection.SERIES)
        }
        null -> onUnavailable()
    }
}
