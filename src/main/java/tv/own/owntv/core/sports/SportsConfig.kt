package tv.own.owntv.core.sports

import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.sports.model.Sport

/** A followed team; [key] identifies it across leagues of its sport. */
data class FollowedTeam(
    val sport: Sport,
    val id: String,
    val name: String,
    val abbreviation: String? = null,
) {
    val key: String get() = "${sport.name}:$id"
}

/**
 * What the user follows and how sports are shown: followed [leagues] in rank order, followed
 * [teams], goal alerts, spoiler-free scores and the time zone ([tz], a zone id; null = the device's).
 */
data class SportsConfig(
    val leagues: List<String> = emptyList(),
    val teams: List<FollowedTeam> = emptyList(),
    val goalAlerts: Boolean = true,
    val spoilerFree: Boolean = false,
    val tz: String? = null,
) {
    fun followedLeagues(): Set<String> = leagues.toSet()

    /**
     * Where a league sorts: its sport's place (the sport of the first followed league comes first),
     * then the league's own place; unfollowed ones go last.
     */
    fun rankOf(sport: Sport, leagueKey: String): Pair<Int, Int> {
        val sports = leagues.mapNotNull { Sport.ofLeague(it) }.distinct()
        fun place(i: Int) = if (i < 0) Int.MAX_VALUE else i
        return place(sports.indexOf(sport)) to place(leagues.indexOf(leagueKey))
    }

    fun zone(): ZoneId = tz?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

    fun encode(): String = JSONObject()
        .put("leagues", JSONArray(leagues))
        .put("teams", JSONArray(teams.map {
            JSONObject().put("sport", it.sport.name).put("id", it.id).put("name", it.name).put("abbreviation", it.abbreviation)
        }))
        .put("goalAlerts", goalAlerts)
        .put("spoilerFree", spoilerFree)
        .put("tz", tz)
        .toString()

    companion object {
        /** The stored form read back; null when it can't be read. */
        fun decode(text: String): SportsConfig? = runCatching {
            val o = JSONObject(text)
            val leagues = o.optJSONArray("leagues") ?: JSONArray()
            val teams = o.optJSONArray("teams") ?: JSONArray()
            SportsConfig(
                leagues = (0 until leagues.length()).map { leagues.getString(it) },
                teams = (0 until teams.length()).mapNotNull { i ->
                    val t = teams.getJSONObject(i)
                    val sport = Sport.entries.firstOrNull { it.name == t.optString("sport") } ?: return@mapNotNull null
                    FollowedTeam(sport, t.getString("id"), t.getString("name"), t.optString("abbreviation").ifEmpty { null })
                },
                goalAlerts = o.optBoolean("goalAlerts", true),
                spoilerFree = o.optBoolean("spoilerFree", false),
                tz = o.optString("tz").ifEmpty { null },
            )
        }.getOrNull()
    }
}
