/*
 * Tunes to a channel through the live view model, passing the channel's id together with an
 * optional zap list. It opens fullscreen under the live TV section when that call reports true.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun zapToChannelAndOpen(
    liveVm: LiveViewModel,
    ch: ChannelEntity,
    zap: List<ChannelEntity>?,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    // Only the channel's id is sent, not the whole entity. The zap list may be null and is passed
    // to the view model as given.
    if (liveVm.ensurePlayingByIdAsync(ch.id, zap)) {
        openFullscreen(selectedSection, homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode, MainSection.LIVE_TV)
    }
}
