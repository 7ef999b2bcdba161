package tv.own.owntv.core.sports.model

/** A league of the catalogue; [key] is the scores service's `sport/league` path. */
data class League(
    val key: String,
    val name: String,
    val abbreviation: String?,
    val sport: Sport,
)
