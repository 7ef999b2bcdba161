package tv.own.owntv.core.content

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import tv.own.owntv.core.database.dao.CatalogDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity

/** An episode's air date: the provider's date when given, else the metadata's "yyyy-MM-dd" text. */
object AirDate {
    fun of(airDateMs: Long?, metaAirDate: String?): LocalDate? =
        airDateMs?.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
            ?: metaAirDate?.trim()?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
}

object EpisodeOrder {
    /** Season, then episode number, then import order. */
    val episodes: Comparator<EpisodeEntity> =
        compareBy<EpisodeEntity>({ it.seasonNumber }, { it.episodeNumber }, { it.id })
}

object EpisodeTitles {
    private val numbering = Regex("""^\s*(?:S\d+\s*E\d+|\d+x\d+|E(?:pisode)?\s*\d+)\s*[-–:.]?\s*""", RegexOption.IGNORE_CASE)

    /**
     * The episode's own title: the series name and "S01E02"-style numbering that providers put in
     * front are dropped. Null when nothing but those is left.
     */
    fun clean(name: String, seriesName: String): String? {
        var text = name.trim()
        if (seriesName.isNotBlank() && text.startsWith(seriesName.trim(), ignoreCase = true)) {
            text = text.substring(seriesName.trim().length).trimStart(' ', '-', '–', ':', '.', '|')
        }
        text = text.replace(numbering, "").trim()
        return text.takeIf { it.isNotEmpty() }
    }
}

/** What a search for [query] found in each kind of content. */
data class SearchResults(
    val query: String = "",
    val channels: List<ChannelEntity> = emptyList(),
    val movies: List<MovieEntity> = emptyList(),
    val series: List<SeriesEntity> = emptyList(),
) {
    fun isEmpty() = channels.isEmpty() && movies.isEmpty() && series.isEmpty()
}

/** Reads the imported catalogue for search; the search screen asks it. */
class SearchReader(private val catalog: CatalogDao) {
    /**
     * Channels, movies and series of [sourceIds] whose names contain [query] (ignoring case and
     * the spaces around it), at most [limit] of each. A blank query finds nothing.
     */
    suspend fun search(sourceIds: List<Long>, query: String, limit: Int = 50): SearchResults {
        val text = query.trim()
        if (text.isEmpty() || sourceIds.isEmpty()) return SearchResults()
        val pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        return SearchResults(
            query = text,
            channels = catalog.searchChannels(sourceIds, pattern, limit),
            movies = catalog.searchMovies(sourceIds, pattern, limit),
            series = catalog.searchSeries(sourceIds, pattern, limit),
        )
    }
}
