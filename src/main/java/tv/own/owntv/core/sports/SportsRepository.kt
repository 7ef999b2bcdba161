/*
 * Reads the followed leagues' scoreboards from a scores service over HTTP, turns each event into a
 * Match and publishes them as a SportsBoard state flow, emitting a MatchAlert when a followed
 * team's score rises between two reads. appStarted launches one loop on an IO scope that calls
 * refresh and then waits a minute. refresh can also be called directly, and a mutex makes calls
 * run one at a time, so each call compares against the board the call before it stored. The config
 * comes from the settings repository, and setConfig writes it back under a lock of its own. teams
 * reads one league's team list, with search text for each team.
 */
package tv.own.owntv.core.sports

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.ProviderHttp
import tv.own.owntv.core.sports.model.Competitor
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.Team

/**
 * The scores service (a public scores API; its address is [SettingsRepository.sportsScoresUrl]):
 * the board of the followed leagues, their team lists, and goal alerts for followed teams. Live
 * scores are refreshed every minute once the app has started ([appStarted]); [refresh] reads them
 * once.
 */
class SportsRepository(
    private val settings: SettingsRepository,
    private val http: ProviderHttp = ProviderHttp(10_000),
) {
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val boardState = MutableStateFlow(SportsBoard())
    /**
     * While fewer than 16 alerts wait for slow collectors, emit does not suspend. There is no
     * replay, so a collector that subscribes later misses earlier alerts.
     */
    private val alertFlow = MutableSharedFlow<MatchAlert?>(extraBufferCapacity = 16)
    /**
     * Runs refresh calls one at a time, so the board read as "old" is always the result of the
     * previous refresh.
     */
    private val lock = Mutex()
    /**
     * A separate lock, so a config update does not wait behind a network refresh.
     */
    private val configLock = Mutex()
    /**
     * Null until appStarted runs. refresh reads it to set the board's paused flag.
     */
    private var polling: Job? = null

    val config: StateFlow<SportsConfig> = settings.sportsConfig
    val board: StateFlow<SportsBoard> = boardState.asStateFlow()
    val alerts: SharedFlow<MatchAlert?> = alertFlow.asSharedFlow()

    /**
     * The read, update and write all happen under configLock, so two toggles made at once cannot
     * both start from the same config and lose one change.
     */
    suspend fun setConfig(update: (SportsConfig) -> SportsConfig) = configLock.withLock {
        settings.setSportsConfig(update(config.value))
    }

    /** Follows [team], or stops following it. */
    suspend fun toggleTeam(team: FollowedTeam) = setConfig { c ->
        if (c.teams.any { it.key == team.key }) c.copy(teams = c.teams.filter { it.key != team.key })
        else c.copy(teams = c.teams + team)
    }

    /** Starts the minute-by-minute refresh of live scores. */
    fun appStarted() {
        // Makes repeated calls a no-op, so only one polling loop runs.
        if (polling != null) return
        polling = scope.launch {
            // Refreshes first and then delays, so the first read happens at once. The loop ends
            // when the scope is cancelled.
            while (isActive) {
                refresh()
                delay(POLL_MS)
            }
        }
    }

    /**
     * Trims trailing slashes so that joining with "/key" gives one slash, for example "…/api/"
     * plus "/soccer/eng.1".
     */
    private fun base() = settings.sportsScoresUrl.value.trimEnd('/')

    /** Reads the followed leagues' scoreboards into [board]; a goal of a followed team raises an alert. */
    suspend fun refresh(): SportsBoard = lock.withLock {
        // Takes one snapshot of the config, so a change made mid-refresh cannot mix two configs in
        // one board.
        val cfg = config.value
        val zone = cfg.zone()
        // Today's date in the user's chosen zone, falling back to the device's zone. It decides
        // which matches count as today's.
        val today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate()
        val failing = mutableSetOf<String>()
        // Keeps the followed-league order, so today's map keeps the user's ranking.
        val byLeague = LinkedHashMap<String, List<Match>>()
        for (key in cfg.leagues) {
            try {
                byLeague[key] = scoreboard(key, http.get("${base()}/$key/scoreboard", null))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed league is recorded and left out of byLeague, so its matches drop from
                // this board instead of keeping stale scores.
                failing += key
            }
        }
        // A match key includes its league, so duplicates come only from a league listed twice in
        // the config.
        val matches = byLeague.values.flatten().distinctBy { it.key }
        // On the first read the old map is empty, so goalIn gets null for every match and no alert
        // fires.
        val old = boardState.value.matches.associateBy { it.key }
        // Alerts are emitted before the new board is stored.
        if (cfg.goalAlerts) {
            for (m in matches) goalIn(old[m.key], m, cfg)?.let { alertFlow.emit(it) }
        }
        // A match stays in today if it is live or starts on today's date. For example, a match
        // that started at 23:30 yesterday and is still in play is kept. Leagues left with no
        // matches are dropped.
        val board = SportsBoard(
            today = byLeague.mapValues { (_, list) ->
                list.filter { it.isLive || Instant.ofEpochMilli(it.startMs).atZone(zone).toLocalDate() == today }
            }.filterValues { it.isNotEmpty() },
            matches = matches,
            paused = polling == null && matches.any { it.isLive },
            failing = failing,
        )
        // Published before being returned, so collectors and the caller see the same board.
        boardState.value = board
        board
    }

    /** A goal between two reads of a match that a followed team plays in. */
    private fun goalIn(before: Match?, now: Match, cfg: SportsConfig): MatchAlert? {
        // A match seen for the first time, or not yet started, has no earlier score to compare.
        if (before == null || now.state == MatchState.PRE) return null
        val followed = cfg.teams.map { it.key }.toSet()
        // Builds the same sport:id key as FollowedTeam.key. The name does not affect the key.
        if (now.competitors.none { FollowedTeam(now.sport, it.team.id, it.team.name).key in followed }) return null
        // Takes the first competitor whose parsed score rose, with a missing or non-numeric score
        // read as 0. For example, 1–0 becoming 2–0 names the home side. If both sides rose between
        // reads, only the first is reported. A falling score raises nothing.
        val scorer = now.competitors.firstOrNull { c ->
            val was = before.competitors.firstOrNull { it.team.id == c.team.id }?.score?.toIntOrNull() ?: 0
            (c.score?.toIntOrNull() ?: 0) > was
        } ?: return null
        return MatchAlert(now, scorer.team.name)
    }

    /** The teams of [league], each with the text a search looks in (names, abbreviation, place). */
    suspend fun teams(league: String): List<Pair<FollowedTeam, String>> {
        // An unknown sport returns empty without making a request.
        val sport = Sport.ofLeague(league) ?: return emptyList()
        // Network and JSON errors are not caught here; they reach the caller.
        val root = JSONObject(http.get("${base()}/$league/teams", null))
        val out = mutableListOf<Pair<FollowedTeam, String>>()
        val sports = root.optJSONArray("sports") ?: return out
        for (s in 0 until sports.length()) {
            val leagues = sports.getJSONObject(s).optJSONArray("leagues") ?: continue
            for (l in 0 until leagues.length()) {
                val teams = leagues.getJSONObject(l).optJSONArray("teams") ?: continue
                for (i in 0 until teams.length()) {
                    val t = teams.getJSONObject(i).getJSONObject("team")
                    val abbr = t.optString("abbreviation").ifEmpty { null }
                    val name = t.getString("displayName")
                    // The search text joins the display name, short name, abbreviation and
                    // location with spaces. Missing parts add empty pieces.
                    val key = listOf(name, t.optString("shortDisplayName"), abbr.orEmpty(), t.optString("location")).joinToString(" ")
                    out += FollowedTeam(sport, t.getString("id"), name, abbr) to key
                }
            }
        }
        return out
    }

    private fun scoreboard(league: String, body: String): List<Match> {
        // Walks events, then the first competition of each, then its competitors. A missing
        // required field throws, and refresh then marks the whole league as failing.
        val sport = Sport.ofLeague(league) ?: return emptyList()
        val events = JSONObject(body).optJSONArray("events") ?: return emptyList()
        return (0 until events.length()).map { i ->
            val e = events.getJSONObject(i)
            val comp = e.getJSONArray("competitions").getJSONObject(0)
            // Prefers the competition's own status and falls back to the event's.
            val status = (comp.optJSONObject("status") ?: e.getJSONObject("status"))
            val type = status.getJSONObject("type")
            val competitors = comp.getJSONArray("competitors").let { cs ->
                (0 until cs.length()).map { c ->
                    val o = cs.getJSONObject(c)
                    val t = o.getJSONObject("team")
                    Competitor(
                        team = Team(
                            id = t.getString("id"),
                            name = t.getString("displayName"),
                            shortName = t.optString("shortDisplayName").ifEmpty { t.getString("displayName") },
                            abbreviation = t.optString("abbreviation").ifEmpty { null },
                            logoUrl = t.optString("logo").ifEmpty { null },
                        ),
                        score = o.optString("score").ifEmpty { null },
                        home = o.optString("homeAway") == "home",
                        winner = if (o.has("winner")) o.getBoolean("winner") else null,
                    )
                }
            }
            // Any state other than "in" or "post", including a missing one, counts as not started.
            val state = when (type.optString("state")) {
                "in" -> MatchState.IN
                "post" -> MatchState.POST
                else -> MatchState.PRE
            }
            // The key joins league and event id. startMs comes from the ISO offset date. The clock
            // is kept only while the match is in play.
            Match(
                key = "$league:${e.getString("id")}",
                feed = league,
                sport = sport,
                startMs = OffsetDateTime.parse(e.getString("date")).toInstant().toEpochMilli(),
                state = state,
                competitors = competitors,
                title = e.optString("name"),
                subtitle = comp.optJSONArray("notes")?.optJSONObject(0)?.optString("headline")?.ifEmpty { null },
                off = type.optString("name") in OFF_STATES,
                statusText = type.optString("shortDetail"),
                clock = status.optString("displayClock").ifEmpty { null }?.takeIf { state == MatchState.IN },
                venue = comp.optJSONObject("venue")?.optString("fullName")?.ifEmpty { null },
            )
        }
    }

    private companion object {
        const val POLL_MS = 60_000L
        /**
         * Service status names that set off, which also makes isLive false.
         */
        val OFF_STATES = setOf("STATUS_POSTPONED", "STATUS_CANCELED", "STATUS_SUSPENDED")
    }
}
