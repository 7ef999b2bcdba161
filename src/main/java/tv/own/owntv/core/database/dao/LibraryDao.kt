/*
 * Reads the same way as Home, but over the whole history with no limit. history and progress
 * re-emit on table changes, and the id lookups resolve the rows for each emission. DownloadManager
 * uses movies, episodes and series to title its downloads.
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

/** Reads behind the More pages and Downloads: the history as it changes and the items rows point at. */
@Dao
interface LibraryDao {
    /**
     * There is no LIMIT, so every history row of the profile is reloaded on each change.
     */
    @Query("SELECT * FROM watch_history WHERE profileId = :profileId ORDER BY watchedAt DESC")
    fun history(profileId: Long): Flow<List<WatchHistoryEntity>>

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId")
    fun progress(profileId: Long): Flow<List<PlaybackProgressEntity>>

    @Query("SELECT * FROM channels WHERE id IN (:ids)")
    suspend fun channels(ids: List<Long>): List<ChannelEntity>

    @Query("SELECT * FROM movies WHERE id IN (:ids)")
    suspend fun movies(ids: List<Long>): List<MovieEntity>

    @Query("SELECT * FROM episodes WHERE id IN (:ids)")
    suspend fun episodes(ids: List<Long>): List<EpisodeEntity>

    @Query("SELECT * FROM series WHERE id IN (:ids)")
    suspend fun series(ids: List<Long>): List<SeriesEntity>
}
