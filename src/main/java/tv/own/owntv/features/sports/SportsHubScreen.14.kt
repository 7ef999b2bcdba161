/*
 * Shows a centred overlay menu for one match, offering to follow either competing team or to set a
 * reminder, and picks a display label for a team. The follow items are built from the match's
 * competitors and checked against the followed teams in the config. Each item's click calls the
 * caller's action first and then onDismiss, so the overlay closes after every choice. The first
 * item gets the focus requester passed in by the caller.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.Locale
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Team
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.longPressMenuGuard
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageMenu
import tv.own.owntv.ui.stage.StageMenuHeader
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

// Full-screen scrim with the follow-or-remind menu centred on it.
@Composable
private fun FollowRemindMenuOverlay(
    match: Match,
    now: Long,
    channels: List<*>,
    first: FocusRequester,
    onRemind: () -> Unit,
    onDismiss: () -> Unit,
    config: SportsConfig,
    onFollow: (FollowedTeam) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(StageColors.scrim)
            .longPressMenuGuard(), contentAlignment = Alignment.Center
    ) {
        StageMenu(
            modifier = Modifier.width(560.mpx).trapAllFocusExit().focusGroup(),
        ) {
            StageMenuHeader(
                MatchNotifications.pair(LocalContext.current, match),
                leagueName(match),
            )
            // Follow a team — one item per side; the first side takes the
            // initial focus.
            match.competitors.forEachIndexed { i, c ->
                val team = FollowedTeam(
                    match.sport,
                    c.team.id,
                    c.team.name,
                    c.team.abbreviation,
                )
                // A match is shown as followed when any configured team has the same key as this
                // one. The click still passes the same team to onFollow, so onFollow decides what
                // following an already-followed team does.
                val followed = config.teams.any { it.key == team.key }
                StageMenuItem(
                    title = c.team.name,
                    icon = OwnTVIcon.STAR,
                    isSelected = followed,
                    selectedLabel = stringResource(
                        if (followed) tv.own.owntv.R.string.sports_following
                        else tv.own.owntv.R.string.sports_follow
                    ),
                    modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                    onClick = remember(onFollow, team, onDismiss) {
                        {
                            // The follow action runs before onDismiss, so the caller gets the team
                            // before the menu closes.
                            onFollow(team)
                            onDismiss()
                        }
                    },
                )
            }
            // Remind me — only for upcoming fixtures with at least one channel.
            if (match.state == MatchState.PRE && match.startMs > now && channels.isNotEmpty()) {
                // All three checks must hold. A fixture with startMs 1000 checked at now 1000 gets
                // no reminder item, because the start must be strictly later than now.
                StageMenuItem(
                    title = stringResource(tv.own.owntv.R.string.content_remind_me),
                    onClick = remember(onRemind, onDismiss) {
                        {
                            // The reminder is sent to the caller before the overlay is dismissed,
                            // the same order as the follow items.
                            onRemind()
                            onDismiss()
                        }
                    },
                    modifier = if (match.competitors.isEmpty()) {
                         // With no competitors there are no follow items, so this item takes the
                         // initial focus requester instead.
                         Modifier.focusRequester(first)
                    } else Modifier,
                    icon = OwnTVIcon.BELL,
                )
            }
        }
    }
}
// Label for a team: the full name when the short name is an all-caps code of at
// most 4 characters and the name is longer, otherwise the short name.
fun teamLabel(t: Team): String {
    // For example, shortName "MUN" with name "Manchester United" gives the full name. "Bulls" is
    // too long to count as a code, and for "LA" with name "LA" the name is not longer, so both
    // keep the short name.
    if (t.shortName.length <= 4 &&
        t.shortName == t.shortName.uppercase(Locale.ROOT) && t.name.length > t.shortName.length
    ) {
        return t.name
    }
    return t.shortName
}
