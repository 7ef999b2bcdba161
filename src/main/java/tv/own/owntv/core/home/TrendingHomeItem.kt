/*
 * Fetches the metadata service's weekly trending list and turns each usable result into a
 * TrendingSnapshot, as the service gave it. TrendingSnapshot.matches decides whether a catalogue
 * title with a given name and year is that snapshot. A year missing on either side does not block
 * a match. TrendingHomeItem then pairs a catalogue film or series with its snapshot. As a side
 * effect, week() points the shared MetadataImages base at the current service address.
 */
package tv.own.owntv.core.home

import org.json.JSONObject
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.ProviderHttp

/** A title the metadata service lists as trending, as it gave it. */
data class TrendingSnapshot(
    val serviceId: Long,
    val isSeries: Boolean,
    val canonicalTitle: String,
    val year: Int?,
    val overview: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val rating: Double?,
) {
    /** Whether a catalogue title of this name (a trailing "(2019)" left out) and year is this one. */
    fun matches(name: String, year: Int?): Boolean =
        MetadataRepository.cleanName(name).equals(canonicalTitle, ignoreCase = true) &&
            (year == null || this.year == null || year == this.year)
}

/** A trending title found in the imported catalogue. */
sealed class TrendingHomeItem {
    /**
     * Both kinds expose their snapshot here, so callers can read it without checking the kind.
     */
    abstract val snapshot: TrendingSnapshot

    data class Movie(val movie: MovieEntity, override val snapshot: TrendingSnapshot) : TrendingHomeItem()

    data class Series(val series: SeriesEntity, override val snapshot: TrendingSnapshot) : TrendingHomeItem()
}

/** Reads the week's trending films and series from the metadata service at [SettingsRepository.metadataServiceUrl]. */
class TrendingSource(private val settings: SettingsRepository, private val http: ProviderHttp = ProviderHttp()) {
    suspend fun week(): List<TrendingSnapshot> {
        val base = settings.metadataServiceUrl.value.trim().trimEnd('/')
        // Set before the MetadataImages calls below, so poster and backdrop addresses use the
        // address just read.
        MetadataImages.base = base
        // A reply without a "results" array gives an empty list; a reply that is not JSON throws
        // out of week().
        val results = JSONObject(http.get("$base/trending/all/week", null)).optJSONArray("results")
            ?: return emptyList()
        // Array items that are not objects are skipped, as are results whose media_type is neither
        // "movie" nor "tv".
        return (0 until results.length()).mapNotNull { results.optJSONObject(it) }.mapNotNull { r ->
            val series = when (r.optString("media_type")) {
                "movie" -> false
                "tv" -> true
                else -> return@mapNotNull null
            }
            // A blank title drops the result. The year is the first four characters of the date,
            // so "2019-05-03" gives 2019 and an empty date gives null. An absent vote_average
            // reads as NaN and becomes null.
            TrendingSnapshot(
                serviceId = r.optLong("id"),
                isSeries = series,
                canonicalTitle = r.optString(if (series) "name" else "title").trim().ifEmpty { return@mapNotNull null },
                year = r.optString(if (series) "first_air_date" else "release_date").take(4).toIntOrNull(),
                overview = r.optString("overview").ifBlank { null },
                posterUrl = MetadataImages.poster(r.optString("poster_path")),
                backdropUrl = MetadataImages.backdrop(r.optString("backdrop_path"), "w1280"),
                rating = r.optDouble("vote_average").takeIf { !it.isNaN() },
            )
        }
    }
}
