package tv.own.owntv.core.sports.model

/** One side of a match with its score as the service writes it; [winner] is null until decided. */
data class Competitor(
    val team: Team,
    val score: String?,
    val home: Boolean,
    val winner: Boolean? = null,
)

/**
 * A match of league [feed] (a league key). [key] is unique across leagues. [off] marks a postponed
 * or cancelled match; [statusText] is the service's short status and [clock] the running clock.
 */
data class Match(
    val key: String,
    val feed: String,
    val sport: Sport,
    val startMs: Long,
    val state: MatchState,
    val competitors: List<Competitor>,
    val title: String,
    val subtitle: String? = null,
    val off: Boolean = false,
    val statusText: String = "",
    val clock: String? = null,
    val venue: String? = null,
) {
    val isLive: Boolean get() = state == MatchState.IN && !off
    val home: Competitor? get() = competitors.firstOrNull { it.home }
    val away: Competitor? get() = competitors.firstOrNull { !it.home }
}
