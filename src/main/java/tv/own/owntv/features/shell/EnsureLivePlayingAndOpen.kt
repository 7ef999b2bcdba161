/*
 * Makes sure the live channel with the given id is playing, using the supplied zap list, then
 * calls openFullscreen with the live TV section. Unlike the movie and series paths, it does not
 * check an external-player flag. The receiver itself is passed as the live view model.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun LiveViewModel.ensureLivePlayingAndOpen(
    id: Long,
    zap: List<ChannelEntity>,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    // The zap list goes along with the id, so playback is set up within that channel set.
    val played = ensurePlayingByIdAsync(id, zap)
    if (played) {
        openFullscreen(
            selectedSection = selectedSection,
            homeVm = homeVm,
            liveVm = this,
            subtitleController = subtitleController,
            player = player,
            requestFocus = restoreFocus,
            zapSource = zapSource,
            playerMode = playerMode,
            section = MainSection.LIVE_TV,
        )
    }
}
