/*
 * Plays a series episode, identified by series id and episode id, from position pos. It opens the
 * in-app fullscreen player under the series section only when playFromHomeAsync returns true and
 * externalPlayerOn is false.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun playEpisodeAndOpen(
    seriesVm: SeriesViewModel,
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
    // Both conditions must hold. A false result from playFromHomeAsync skips the externalPlayerOn
    // check, so nothing opens.
    if (seriesVm.playFromHomeAsync(seriesId, epId, pos) && !seriesVm.externalPlayerOn.value) {
        openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, MainSection.SERIES)
    }
}
