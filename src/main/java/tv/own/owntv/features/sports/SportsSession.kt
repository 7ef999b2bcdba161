package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match

/** A match together with the ways it can be watched. */
data class SportsSession(
    val match: Match,
    val options: List<WatchOption>,
)
