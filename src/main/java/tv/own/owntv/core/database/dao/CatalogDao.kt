/*
 * Room DAO for the catalogue one source imports: inserts, reads by source or id, name search,
 * guide lookups by time window, per-source deletes and observed counts. Channels, movies and
 * series carry a sourceId, episodes a seriesId and programmes a channelId, so the two child tables
 * are reached through subqueries on their parent. Clearing a source therefore has to delete
 * programmes and episodes before the channels and series they hang from, since once the parents
 * are gone those subqueries find nothing.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity

/** What a source imported: channels, movies, series with their episodes, and guide programmes. */
@Dao
interface CatalogDao {
    /**
     * Returns the new row ids in the same order as the list, one per channel.
     */
    @Insert
    suspend fun insertChannels(channels: List<ChannelEntity>): List<Long>

    @Insert
    suspend fun insertMovies(movies: List<MovieEntity>)

    /**
     * Inserts a single series and returns its row id, which its episodes need as their seriesId
     * before insertEpisodes.
     */
    @Insert
    suspend fun insertSeries(series: SeriesEntity): Long

    @Insert
    suspend fun insertEpisodes(episodes: List<EpisodeEntity>)

    @Insert
    suspend fun insertProgrammes(programmes: List<EpgProgrammeEntity>)

    /**
     * id breaks ties among channels with the same number, so the order stays the same between
     * calls.
     */
    @Query("SELECT * FROM channels WHERE sourceId = :sourceId ORDER BY number, id")
    suspend fun channels(sourceId: Long): List<ChannelEntity>

    /**
     * Null when no channel has this id.
     */
    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun channel(id: Long): ChannelEntity?

    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND epgChannelId IS NOT NULL")
    suspend fun guideChannels(sourceIds: List<Long>): List<ChannelEntity>

    @Query("SELECT * FROM movies WHERE sourceId = :sourceId ORDER BY id")
    suspend fun movies(sourceId: Long): List<MovieEntity>

    @Query("SELECT * FROM series WHERE sourceId = :sourceId ORDER BY id")
    suspend fun series(sourceId: Long): List<SeriesEntity>

    /** Names containing [pattern] (a LIKE pattern escaped with backslash), in the given sources, by name. */
    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) AND name LIKE :pattern ESCAPE '\\' ORDER BY name, id LIMIT :limit")
    suspend fun searchChannels(sourceIds: List<Long>, pattern: String, limit: Int): List<ChannelEntity>

    /**
     * Same pattern and escaping as searchChannels; SQLite's LIKE ignores case for ASCII letters
     * only, so accented letters must match in case.
     */
    @Query("SELECT * FROM movies WHERE sourceId IN (:sourceIds) AND name LIKE :pattern ESCAPE '\\' ORDER BY name, id LIMIT :limit")
    suspend fun searchMovies(sourceIds: List<Long>, pattern: String, limit: Int): List<MovieEntity>

    @Query("SELECT * FROM series WHERE sourceId IN (:sourceIds) AND name LIKE :pattern ESCAPE '\\' ORDER BY name, id LIMIT :limit")
    suspend fun searchSeries(sourceIds: List<Long>, pattern: String, limit: Int): List<SeriesEntity>

    /**
     * Episodes with the same season and episode number come back in no set order;
     * EpisodeOrder.episodes adds id as a last key when a stable order is needed.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber")
    suspend fun episodes(seriesId: Long): List<EpisodeEntity>

    /** Programmes of a channel that end after [fromMs], earliest first. */
    @Query("SELECT * FROM epg_programmes WHERE channelId = :channelId AND stopMs > :fromMs ORDER BY startMs LIMIT :limit")
    suspend fun programmes(channelId: Long, fromMs: Long, limit: Int): List<EpgProgrammeEntity>

    /**
     * Clears the guide of the listed channels only; their channel rows stay.
     */
    @Query("DELETE FROM epg_programmes WHERE channelId IN (:channelIds)")
    suspend fun deleteProgrammes(channelIds: List<Long>)

    /**
     * Must run before deleteChannels for the same source, because the subquery finds the
     * programmes through the source's channel rows.
     */
    @Query("DELETE FROM epg_programmes WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    suspend fun deleteProgrammesForSource(sourceId: Long)

    /**
     * Must run before deleteSeries for the same source, because episodes are found through their
     * series' sourceId.
     */
    @Query("DELETE FROM episodes WHERE seriesId IN (SELECT id FROM series WHERE sourceId = :sourceId)")
    suspend fun deleteEpisodesForSource(sourceId: Long)

    @Query("DELETE FROM channels WHERE sourceId = :sourceId")
    suspend fun deleteChannels(sourceId: Long)

    @Query("DELETE FROM movies WHERE sourceId = :sourceId")
    suspend fun deleteMovies(sourceId: Long)

    @Query("DELETE FROM series WHERE sourceId = :sourceId")
    suspend fun deleteSeries(sourceId: Long)

    /** The programmes of the source's channels that overlap [fromMs, toMs), by channel and start. */
    @Query(
        "SELECT p.* FROM epg_programmes p JOIN channels c ON c.id = p.channelId WHERE c.sourceId = :sourceId " +
            "AND p.stopMs > :fromMs AND p.startMs < :toMs ORDER BY p.channelId, p.startMs",
    )
    /**
     * Overlap is strict at both ends: a programme from 10:00 to 11:00 is included for a window
     * 10:30 to 12:00, but not for one starting at 11:00, since stopMs must exceed fromMs.
     */
    suspend fun sourceProgrammes(sourceId: Long, fromMs: Long, toMs: Long): List<EpgProgrammeEntity>

    /** The channel's programmes that overlap [fromMs, toMs), earliest first. */
    @Query("SELECT * FROM epg_programmes WHERE channelId = :channelId AND stopMs > :fromMs AND startMs < :toMs ORDER BY startMs")
    suspend fun programmesBetween(channelId: Long, fromMs: Long, toMs: Long): List<EpgProgrammeEntity>

    // The shell rail's counts and detail lines.
    @Query("SELECT COUNT(*) FROM channels WHERE sourceId = :sourceId")
    fun observeChannelCount(sourceId: Long): Flow<Int>

    /**
     * Room re-emits this Flow whenever the movies table changes, including rows of other sources,
     * so the same count can arrive more than once.
     */
    @Query("SELECT COUNT(*) FROM movies WHERE sourceId = :sourceId")
    fun observeMovieCount(sourceId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM series WHERE sourceId = :sourceId")
    fun observeSeriesCount(sourceId: Long): Flow<Int>

    /**
     * Null when the id matches no movie; movieName below reads only the name.
     */
    @Query("SELECT * FROM movies WHERE id = :id")
    suspend fun movieById(id: Long): MovieEntity?

    @Query("SELECT name FROM movies WHERE id = :id")
    suspend fun movieName(id: Long): String?

    @Query("SELECT name FROM series WHERE id = :id")
    suspend fun seriesName(id: Long): String?

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun episode(id: Long): EpisodeEntity?
}
