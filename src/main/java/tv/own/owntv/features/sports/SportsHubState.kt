package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig

/** UI state of the Sports hub: board, configuration, programmes on now and
 * reminders. */
data class SportsHubState(
    val board: SportsBoard = SportsBoard(),
    val config: SportsConfig = SportsConfig(),
    val onNow: Map<GuideSport, List<GuideSportItem>> = emptyMap(),
    val hasPlaylist: Boolean = true,
    val rebuilding: Boolean = false,
    val reminders: Set<String> = emptySet(),
)
