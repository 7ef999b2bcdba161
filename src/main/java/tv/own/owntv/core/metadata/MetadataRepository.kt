package tv.own.owntv.core.metadata

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.ProviderHttp

/**
 * The metadata lookups behind search and the detail screens, against the film-and-series metadata
 * service at [SettingsRepository.metadataServiceUrl]: a series is searched by its name (or the name
 * the user set for it) and year, and its details, images, cast and trailer key, and its episodes'
 * details and stills, are cached in metadata_cache. A series' row is keyed by its id; an episode's
 * by its id negated ([episodeKey]), both under [MediaType.SERIES].
 */
class MetadataRepository(
    context: Context,
    private val db: OwnTVDatabase,
    private val settings: SettingsRepository,
    private val http: ProviderHttp = ProviderHttp(),
) {
    /** The user's lookup names and the service's series ids found for our series. */
    private val lookups = context.getSharedPreferences("metadata_lookups", Context.MODE_PRIVATE)

    val mode: StateFlow<MetadataMode> get() = settings.metadataMode

    init {
        MetadataImages.base = settings.metadataServiceUrl.value.trim().trimEnd('/')
    }

    data class NameOverride(val title: String, val year: Int?)

    fun nameOverride(seriesId: Long): NameOverride? =
        lookups.getString("name:$seriesId", null)?.let { NameOverride(it, lookups.getInt("year:$seriesId", 0).takeIf { y -> y > 0 }) }

    fun setNameOverride(seriesId: Long, title: String, year: Int?) {
        lookups.edit().putString("name:$seriesId", title.trim()).putInt("year:$seriesId", year ?: 0).remove("tv:$seriesId").commit()
    }

    fun clearNameOverride(seriesId: Long) {
        lookups.edit().remove("name:$seriesId").remove("year:$seriesId").remove("tv:$seriesId").commit()
    }

    suspend fun series(seriesId: Long): MetadataCacheEntity? = db.seriesDao().metadata(MediaType.SERIES, seriesId)

    suspend fun episode(episodeId: Long): MetadataCacheEntity? = db.seriesDao().metadata(MediaType.SERIES, episodeKey(episodeId))

    /** Cached rows of these episodes, by episode id. */
    suspend fun episodes(episodeIds: List<Long>): Map<Long, MetadataCacheEntity> =
        if (episodeIds.isEmpty()) emptyMap()
        else db.seriesDao().metadata(MediaType.SERIES, episodeIds.map(::episodeKey)).associateBy { -it.itemId }

    /**
     * Looks the series up again and caches what the service gives; [title] and [year], when given,
     * become the series' lookup name. Null (and the old row dropped) when the service knows no
     * such series.
     */
    suspend fun refreshSeries(series: SeriesEntity, title: String? = null, year: Int? = null): MetadataCacheEntity? {
        if (title != null) setNameOverride(series.id, title, year)
        val name = nameOverride(series.id)
        val query = name?.title ?: cleanName(series.name)
        val wantedYear = if (name != null) name.year else series.year
        val results = JSONObject(get("/search/tv?query=${enc(query)}" + (wantedYear?.let { "&first_air_date_year=$it" } ?: "")))
            .optJSONArray("results")
        val hit = results?.optJSONObject(0)
        if (hit == null) {
            lookups.edit().remove("tv:${series.id}").commit()
            db.seriesDao().deleteMetadata(MediaType.SERIES, series.id)
            return null
        }
        val tvId = hit.optLong("id")
        lookups.edit().putLong("tv:${series.id}", tvId).commit()
        val d = JSONObject(get("/tv/$tvId"))
        val entry = MetadataCacheEntity(
            mediaType = MediaType.SERIES,
            itemId = series.id,
            title = d.optString("name").ifBlank { null },
            overview = d.optString("overview").ifBlank { null },
            year = d.optString("first_air_date").take(4).toIntOrNull(),
            rating = d.optDouble("vote_average").takeIf { !it.isNaN() },
            airDate = d.optString("first_air_date").ifBlank { null },
            posterPath = d.optString("poster_path").ifBlank { null },
            backdropPath = d.optString("backdrop_path").ifBlank { null },
            logoPath = d.optJSONObject("images")?.optJSONArray("logos")?.optJSONObject(0)?.optString("file_path")?.ifBlank { null },
            trailerKey = d.optJSONObject("videos")?.optJSONArray("results")?.objects()
                ?.firstOrNull { it.optString("type") == "Trailer" }?.optString("key")?.ifBlank { null },
            genresJson = JSONArray(d.optJSONArray("genres")?.objects().orEmpty().map { it.optString("name") }).toString(),
            castJson = MetadataCast.encode(d.optJSONObject("credits")?.optJSONArray("cast")?.objects().orEmpty()),
        )
        db.seriesDao().saveMetadata(entry)
        return entry
    }

    /** Looks the episode up under its series' entry on the service (found first if need be) and caches it. */
    suspend fun refreshEpisode(series: SeriesEntity, ep: EpisodeEntity): MetadataCacheEntity? {
        val tvId = lookups.getLong("tv:${series.id}", 0L).takeIf { it > 0 }
            ?: refreshSeries(series)?.let { lookups.getLong("tv:${series.id}", 0L) }
            ?: return null
        val d = runCatching { JSONObject(get("/tv/$tvId/season/${ep.seasonNumber}/episode/${ep.episodeNumber}")) }.getOrNull()
            ?: return null
        val entry = MetadataCacheEntity(
            mediaType = MediaType.SERIES,
            itemId = episodeKey(ep.id),
            title = d.optString("name").ifBlank { null },
            overview = d.optString("overview").ifBlank { null },
            year = d.optString("air_date").take(4).toIntOrNull(),
            rating = d.optDouble("vote_average").takeIf { !it.isNaN() },
            airDate = d.optString("air_date").ifBlank { null },
            backdropPath = d.optString("still_path").ifBlank { null },
        )
        db.seriesDao().saveMetadata(entry)
        return entry
    }

    /** The stream address the service gives for a trailer key. */
    suspend fun trailerUrl(key: String): String? =
        runCatching { JSONObject(get("/video/${enc(key)}")).optString("url").ifBlank { null } }.getOrNull()

    private suspend fun get(path: String): String {
        val base = settings.metadataServiceUrl.value.trim().trimEnd('/')
        MetadataImages.base = base
        return http.get(base + path, null)
    }

    companion object {
        fun episodeKey(episodeId: Long) = -episodeId

        private val yearSuffix = Regex("""\s*[(\[]\d{4}[)\]]\s*$""")

        /** A provider name without a trailing "(2019)". */
        fun cleanName(name: String) = name.replace(yearSuffix, "").trim()

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
