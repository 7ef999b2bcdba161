/*
 * Handles the "watch" action of a reminder by dismissing it and then tuning the reminder's channel
 * through the live view model; only when that tune succeeds does it open the fullscreen player,
 * with live TV as the origin section.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

/** "Watch" on the reminder: dismisses the reminder and switches the player to its content. */
internal suspend fun watchReminder(
    reminderManager: ReminderManager,
    reminder: ReminderEntity,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection?>,
    playerMode: MutableState<PlayerMode>,
) {
    // Dismissal runs first and does not depend on the tune result, so a reminder whose channel
    // fails to play is still cleared.
    reminderManager.dismiss(reminder.id)
    if (liveVm.ensurePlayingByIdAsync(reminder.channelId)) {
        // Live TV is the origin because a reminder only identifies a channel id.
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
