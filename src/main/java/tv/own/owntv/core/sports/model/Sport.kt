package tv.own.owntv.core.sports.model

/** A sport, named as the first part of the scores service's league keys (`soccer/eng.1`). */
enum class Sport(val path: String) {
    SOCCER("soccer"),
    FOOTBALL("football"),
    BASKETBALL("basketball"),
    HOCKEY("hockey"),
    BASEBALL("baseball"),
    TENNIS("tennis"),
    CRICKET("cricket"),
    GOLF("golf"),
    RACING("racing"),
    ;

    companion object {
        /** The sport of a league key such as `basketball/nba`, or null for an unknown one. */
        fun ofLeague(key: String): Sport? = entries.firstOrNull { it.path == key.substringBefore('/') }
    }
}

/** Where a match stands: not started, in play, or finished. */
enum class MatchState { PRE, IN, POST }
