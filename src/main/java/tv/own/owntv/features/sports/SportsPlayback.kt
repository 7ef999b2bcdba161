/*
 * What sports playback keeps and finds: the hub's chip and league selection, the match waiting for
 * a channel, the session of the match being watched, the channels whose guide names a match, the
 * sports programmes on now, and the live score line shown over the player.
 */
package tv.own.owntv.features.sports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

class SportsPlayback(
    private val repo: SportsRepository,
    private val db: OwnTVDatabase,
    private val player: OwnTVPlayer,
) {
    /** The hub's chosen chips and leagues, kept while the app runs. */
    var hubChip: Any? = null
    var hubLeague: Any? = null

    /** A match asked for while no channel showed it, with the channel that was playing then. */
    val pendingMatch = MutableStateFlow<Pair<Match, ChannelEntity?>?>(null)

    private val sessionState = MutableStateFlow<SportsSession?>(null)
    val session: StateFlow<SportsSession?> = sessionState.asStateFlow()

    /**
     * The channels whose guide programme around the match's start names the match's league and one
     * of its teams, each once.
     */
    suspend fun channelsFor(match: Match): List<WatchOption> {
        val teams = match.competitors.flatMap { c ->
            listOf(c.team.name, c.team.shortName).distinct().map { FollowedTeam(match.sport, c.team.id, it) }
        }
        return db.reminderDao().guideSlots(match.startMs - BEFORE_MS, match.startMs + AFTER_MS)
            .filter { guideProgrammeMatchesSelection(it.title, setOf(match.feed), emptySet(), emptySet(), teams, true, false) }
            .distinctBy { it.channel.id }
            .map { WatchOption(it.channel, it.title, it.startMs, it.stopMs) }
    }

    /** Starts watching [match]: the session holds its options, and the first one's channel plays. */
    fun start(match: Match, options: List<WatchOption>) {
        sessionState.value = SportsSession(match, options)
        pendingMatch.value = null
        val channel = options.firstOrNull()?.channel ?: return
        val url = channel.streamUrl ?: return
        val playing = player.current.value
        if (playing?.type != MediaType.LIVE || playing.itemId != channel.id) {
            player.play(PlayItem(url = url, type = MediaType.LIVE, itemId = channel.id, title = channel.name, sourceId = channel.sourceId))
        }
    }

    fun goals(): Flow<MatchAlert?> = repo.alerts

    /** [match] as the board last read it. */
    fun live(match: Match): Flow<Match> =
        repo.board.map { b -> b.matches.firstOrNull { it.key == match.key } ?: match }.distinctUntilChanged()

    /** The guide programmes on air at [nowMs] that name a league, by league, with their channels. */
    suspend fun onNow(nowMs: Long): Map<GuideSport, List<GuideSportItem>> =
        db.reminderDao().guideSlots(nowMs, nowMs + 1)
            .groupBy { Triple(it.title, it.startMs, it.stopMs) }
            .mapNotNull { (p, slots) ->
                val league = SportsCatalog.leagues.firstOrNull {
                    guideProgrammeMatchesSelection(p.first, setOf(it.key), emptySet(), emptySet(), emptyList(), false, true)
                } ?: return@mapNotNull null
                GuideSportItem(GuideSport(league), p.first, p.second, p.third, slots.map { it.channel }.distinctBy { it.id })
            }
            .groupBy { it.sport }

    private companion object {
        const val BEFORE_MS = 30 * 60_000L
        const val AFTER_MS = 3 * 3_600_000L
    }
}

/** The score line of the match being watched, kept up to date from the board. */
@Composable
fun MatchScoreLine(playback: SportsPlayback, match: Match, spoilerFree: Boolean) {
    val m by remember(playback, match.key) { playback.live(match) }.collectAsState(match)
    val sides = listOfNotNull(m.home, m.away)
    val score = when {
        sides.size < 2 -> m.title
        spoilerFree || m.state == MatchState.PRE ->
            "${teamLabel(sides[0].team)} – ${teamLabel(sides[1].team)}"
        else -> "${teamLabel(sides[0].team)} ${scoreText(m.sport, sides[0].score)} – " +
            "${scoreText(m.sport, sides[1].score)} ${teamLabel(sides[1].team)}"
    }
    val clock = if (m.isLive) clockText(m) else m.statusText
    Text(
        listOf(score, clock).filter { it.isNotBlank() }.joinToString(stringResource(R.string.content_epg_bits_separator)),
        color = StageColors.text,
        style = stageText(20, 700),
        maxLines = 1,
    )
}
