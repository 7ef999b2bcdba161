package tv.own.owntv.core.sports.model

/** A team as the scores service names it; [id] is unique within its sport. */
data class Team(
    val id: String,
    val name: String,
    val shortName: String,
    val abbreviation: String? = null,
    val logoUrl: String? = null,
)
