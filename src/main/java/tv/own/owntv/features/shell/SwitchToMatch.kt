/*
 * Looks up usable channels for a match; with none it parks the match and switches to the sports
 * tab, otherwise it tunes the first option and starts a sports session with all options.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.State
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.sports.SportsPlayback

/** Switches to the match WITHOUT closing the player: the options stay in the session; with no
 *  usable channel, it keeps the match as pending, closes the player and goes to
 *  the sports tab. */
internal suspend fun switchToMatch(
    sportsPlayback: SportsPlayback,
    match: Match,
    exitPlayer: () -> Unit,
    onSelectSection: (MainSection) -> Unit,
    liveVm: LiveViewModel,
    previewChannel: State<ChannelEntity?>,
) {
    val options = sportsPlayback.channelsFor(match)
    if (options.isEmpty()) {
        // The current preview channel is stored alongside the match, so both are kept together
        // while pending.
        sportsPlayback.pendingMatch.value = match to previewChannel.value
        // The pending match is set before leaving the player, so it is already in place when the
        // sports section opens.
        exitPlayer()
        onSelectSection(MainSection.SPORTS)
        return
    }
    val primary = options.first()
    // The full channel list goes along with the primary id; the session starts only when tuning
    // returns true, so a failed tune never starts it.
    if (liveVm.ensurePlayingByIdAsync(primary.channel.id, options.map { it.channel })) {
        sportsPlayback.start(match, options)
    }
}
