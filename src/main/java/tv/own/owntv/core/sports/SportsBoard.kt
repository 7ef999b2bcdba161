package tv.own.owntv.core.sports

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match

/**
 * The scores as last read: [today]'s matches (live or starting today) by league key, all [matches]
 * read, the leagues whose feed [failing] could not be read, and [paused] while live scores are not
 * being refreshed.
 */
data class SportsBoard(
    val today: Map<String, List<Match>> = emptyMap(),
    val matches: List<Match> = emptyList(),
    val paused: Boolean = false,
    val failing: Set<String> = emptySet(),
)

/** The league a guide programme's title names. */
data class GuideSport(val league: League)

/** A guide programme that names a league, with the channels airing it. */
data class GuideSportItem(
    val sport: GuideSport,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val channels: List<ChannelEntity>,
)

/** A channel whose guide programme [title] (from [startMs] to [stopMs]) names a match. */
data class WatchOption(
    val channel: ChannelEntity,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
)

/** A goal by [scorer] in [match], a match of a followed team. */
data class MatchAlert(val match: Match, val scorer: String)
