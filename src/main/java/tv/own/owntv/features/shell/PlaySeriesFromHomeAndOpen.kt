/*
 * Starts a series episode chosen from home, given series id, episode id and position, then calls
 * openFullscreen with the series section. Fullscreen is skipped when playFromHomeAsync reports
 * failure or when the view model's external player flag is on. The same shared focus, zap-source
 * and player-mode states flow through to openFullscreen unchanged.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun SeriesViewModel.playSeriesFromHomeAndOpen(
    seriesId: Long,
    epId: Long,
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
    // Both ids and the position go to playFromHomeAsync together, and its Boolean result alone
    // decides what happens next.
    val played = playFromHomeAsync(seriesId, epId, pos)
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
            section = MainSection.SERIES,
        )
    }
}
