/*
 * Starts a live channel by id through the live view model. Only when that call reports true does
 * it open the fullscreen player, tagged with the live TV section.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun playChannelByIdAndOpen(
    liveVm: LiveViewModel,
    id: Long,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    // The suspend call must finish before openFullscreen runs, and a false result opens nothing.
    if (liveVm.ensurePlayingByIdAsync(id)) {
        openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, MainSection.LIVE_TV)
    }
}
