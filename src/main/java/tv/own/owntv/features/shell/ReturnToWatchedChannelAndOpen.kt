/*
 * Tries to switch back to the given previously watched channel. On success it calls openFullscreen
 * with the live TV section, using the receiver as the live view model. On failure it clears the
 * live browse return id. Either way, exactly one of the two shared states is acted on.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

internal suspend fun LiveViewModel.returnToWatchedChannelAndOpen(
    channelId: Long,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
    liveBrowseReturnId: MutableState<Long?>,
) {
    val played = returnToWatchedChannel(channelId)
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
    } else {
        // Clearing the return id to null happens only on failure. On success it keeps its value.
        liveBrowseReturnId.value = null
    }
}
