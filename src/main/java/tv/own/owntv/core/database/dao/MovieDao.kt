/*
 * page and count share one filter so a pager can show a total next to its pages. anyCategory and
 * onlyIds switch the category and id filters off. The progress reads and saveProgress work only on
 * the profile's MOVIE rows, one row per film.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity

/**
 * The film catalogue as the Movies tab reads it: pages of a category (or of all categories, or of
 * given ids), narrowed by a name filter, in a sort order; the films' progress.
 */
@Dao
interface MovieDao {
    /**
     * When anyCategory is true, categoryId is ignored; when onlyIds is false, ids is ignored.
     * Backslash is the LIKE escape, so a literal % or _ in query must be prefixed with one, and an
     * empty query matches every name. Each CASE key is NULL unless sort selects it, and the
     * trailing id breaks ties so pages stay stable. Example: RECENT orders by id descending, and
     * an unknown sort string falls back to id ascending.
     */
    @Query(
        "SELECT * FROM movies WHERE sourceId IN (:sourceIds) " +
            "AND (:anyCategory OR categoryId = :categoryId) " +
            "AND (NOT :onlyIds OR id IN (:ids)) " +
            "AND name LIKE '%' || :query || '%' ESCAPE '\\' " +
            "ORDER BY CASE WHEN :sort = 'NAME_ASC' THEN name END COLLATE NOCASE ASC, " +
            "CASE WHEN :sort = 'NAME_DESC' THEN name END COLLATE NOCASE DESC, " +
            "CASE WHEN :sort = 'RECENT' THEN id END DESC, id LIMIT :limit OFFSET :offset",
    )
    suspend fun page(
        sourceIds: List<Long>,
        anyCategory: Boolean,
        categoryId: Long,
        onlyIds: Boolean,
        ids: List<Long>,
        query: String,
        sort: String,
        limit: Int,
        offset: Int,
    ): List<MovieEntity>

    /**
     * Must keep the same WHERE clause as page, or the total will not match the pages.
     */
    @Query(
        "SELECT COUNT(*) FROM movies WHERE sourceId IN (:sourceIds) " +
            "AND (:anyCategory OR categoryId = :categoryId) " +
            "AND (NOT :onlyIds OR id IN (:ids)) " +
            "AND name LIKE '%' || :query || '%' ESCAPE '\\'",
    )
    suspend fun count(sourceIds: List<Long>, anyCategory: Boolean, categoryId: Long, onlyIds: Boolean, ids: List<Long>, query: String): Int

    @Query("SELECT * FROM movies WHERE id = :id")
    suspend fun movie(id: Long): MovieEntity?

    @Query("SELECT * FROM movies WHERE sourceId IN (:sourceIds)")
    suspend fun movies(sourceIds: List<Long>): List<MovieEntity>

    @Query("SELECT * FROM movies WHERE sourceId IN (:sourceIds) ORDER BY id DESC LIMIT :limit")
    fun observeNewest(sourceIds: List<Long>, limit: Int): Flow<List<MovieEntity>>

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = 'MOVIE'")
    fun observeProgress(profileId: Long): Flow<List<PlaybackProgressEntity>>

    /**
     * Null when the profile has no saved position for this film.
     */
    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = 'MOVIE' AND itemId = :movieId")
    suspend fun progress(profileId: Long, movieId: Long): PlaybackProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: PlaybackProgressEntity)
}
