package tv.own.owntv.features.home

/** Extra metadata for a trending item. `logoUrl` is null when no logo is known. */
data class TrendingExtras(
    val genres: List<String> = emptyList(),
    val versions: Int = 1,
    val logoUrl: String? = null,
)
