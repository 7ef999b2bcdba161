/*
 * Holds a fixed list of fifteen leagues and finds one by its key. Each entry is built from a
 * slash-joined path, a name, an optional third value (null for most) and its Sport, and no path
 * repeats.
 */
package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Sport

/** The leagues the app can follow, keyed by the scores service's `sport/league` paths. */
object SportsCatalog {
    /**
     * The list is built once, when the object is first used, and is never changed afterwards.
     */
    val leagues: List<League> = listOf(
        League("soccer/eng.1", "Premier League", "EPL", Sport.SOCCER),
        League("soccer/esp.1", "LaLiga", null, Sport.SOCCER),
        League("soccer/ger.1", "Bundesliga", null, Sport.SOCCER),
        League("soccer/ita.1", "Serie A", null, Sport.SOCCER),
        League("soccer/fra.1", "Ligue 1", null, Sport.SOCCER),
        League("soccer/uefa.champions", "Champions League", "UCL", Sport.SOCCER),
        League("football/nfl", "NFL", null, Sport.FOOTBALL),
        League("football/college-football", "College Football", "NCAAF", Sport.FOOTBALL),
        League("basketball/nba", "NBA", null, Sport.BASKETBALL),
        League("hockey/nhl", "NHL", null, Sport.HOCKEY),
        League("baseball/mlb", "MLB", null, Sport.BASEBALL),
        League("tennis/atp", "ATP Tour", "ATP", Sport.TENNIS),
        League("cricket/ipl", "Indian Premier League", "IPL", Sport.CRICKET),
        League("golf/pga", "PGA Tour", "PGA", Sport.GOLF),
        League("racing/f1", "Formula 1", "F1", Sport.RACING),
    )

    /**
     * Checks each league in list order, so a lookup costs up to fifteen comparisons. The string
     * match is exact and case-sensitive: "Soccer/eng.1" or an unlisted key such as "soccer/eng.2"
     * returns null.
     */
    fun league(key: String): League? = leagues.firstOrNull { it.key == key }
}
