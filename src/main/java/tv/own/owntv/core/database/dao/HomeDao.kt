/*
 * Serves Home in two steps. observeHistory and observeProgress are Room Flows that emit again
 * whenever their tables change. The caller takes the itemIds from those rows and resolves them
 * with the one-shot batch lookups, which must be rerun on each emission to stay current.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity

/** What Home reads: a profile's latest watch history and progress, and the titles they point at. */
@Dao
interface HomeDao {
    /**
     * Newest first, and at most limit rows. The history key is profile, type and item, so each
     * item appears only once.
     */
    @Query("SELECT * FROM watch_history WHERE profileId = :profileId ORDER BY watchedAt DESC LIMIT :limit")
    fun observeHistory(profileId: Long, limit: Int): Flow<List<WatchHistoryEntity>>

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId")
    fun observeProgress(profileId: Long): Flow<List<PlaybackProgressEntity>>

    /**
     * An empty ids list matches no rows, so the result is empty rather than an error.
     */
    @Query("SELECT * FROM channels WHERE id IN (:ids)")
    suspend fun channels(ids: List<Long>): List<ChannelEntity>

    @Query("SELECT * FROM episodes WHERE id IN (:ids)")
    suspend fun episodes(ids: List<Long>): List<EpisodeEntity>

    @Query("SELECT * FROM series WHERE id IN (:ids)")
    suspend fun series(ids: List<Long>): List<SeriesEntity>

    /**
     * Selects by source, not by series id, so it returns every series of the given sources.
     */
    @Query("SELECT * FROM series WHERE sourceId IN (:sourceIds)")
    suspend fun seriesOf(sourceIds: List<Long>): List<SeriesEntity>

    @Query("SELECT * FROM series WHERE sourceId IN (:sourceIds) ORDER BY id DESC LIMIT :limit")
    fun observeNewestSeries(sourceIds: List<Long>, limit: Int): Flow<List<SeriesEntity>>

    @Query("SELECT * FROM movies WHERE id IN (:ids)")
    suspend fun movies(ids: List<Long>): List<MovieEntity>
}
