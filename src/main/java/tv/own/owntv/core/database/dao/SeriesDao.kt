/*
 * page and count share one filter, with moved-out and moved-in id lists layered over the category
 * test. Episodes come in season and episode order. Per-episode progress is stored under the SERIES
 * type with the episode id as itemId, which observeProgress and observeWatchCounts rely on.
 * Metadata is cached as one row per type and item, replaced whole on save.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.MediaType

/** How many of a series' episodes a profile has finished, of how many. */
data class SeriesWatchCount(val seriesId: Long, val done: Int, val total: Int)

/**
 * The series catalogue as the Series tab reads it: pages of a category (or of all categories, or of
 * given ids), narrowed by a name filter, in a sort order; a series' episodes, progress and cached
 * metadata.
 */
@Dao
interface SeriesDao {
    /**
     * When anyCategory is false, a series matches if it is in categoryId and not in movedOut, or
     * if its id is in movedIn. Example: with categoryId 5, movedOut [12] and movedIn [40], series
     * 12 of category 5 is dropped and series 40 of category 7 is added. movedIn rows still pass
     * the source, ids and name filters. An empty movedOut excludes nothing, and an empty movedIn
     * adds nothing.
     */
    @Query(
        "SELECT * FROM series WHERE sourceId IN (:sourceIds) " +
            "AND (:anyCategory OR (categoryId = :categoryId AND id NOT IN (:movedOut)) OR id IN (:movedIn)) " +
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
        movedOut: List<Long>,
        movedIn: List<Long>,
        onlyIds: Boolean,
        ids: List<Long>,
        query: String,
        sort: String,
        limit: Int,
        offset: Int,
    ): List<SeriesEntity>

    @Query(
        "SELECT COUNT(*) FROM series WHERE sourceId IN (:sourceIds) " +
            "AND (:anyCategory OR (categoryId = :categoryId AND id NOT IN (:movedOut)) OR id IN (:movedIn)) " +
            "AND (NOT :onlyIds OR id IN (:ids)) " +
            "AND name LIKE '%' || :query || '%' ESCAPE '\\'",
    )
    /**
     * Must keep the same WHERE clause as page, or the total will not match the pages.
     */
    suspend fun count(
        sourceIds: List<Long>,
        anyCategory: Boolean,
        categoryId: Long,
        movedOut: List<Long>,
        movedIn: List<Long>,
        onlyIds: Boolean,
        ids: List<Long>,
        query: String,
    ): Int

    @Query("SELECT * FROM series WHERE id = :id")
    suspend fun series(id: Long): SeriesEntity?

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun episode(id: Long): EpisodeEntity?

    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber, id")
    fun observeEpisodes(seriesId: Long): Flow<List<EpisodeEntity>>

    /**
     * The final id keeps episodes with the same season and episode numbers in a fixed order.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber, id")
    suspend fun episodes(seriesId: Long): List<EpisodeEntity>

    /**
     * Uses Room's default abort strategy, so an episode whose id already exists fails the insert.
     */
    @Insert
    suspend fun insertEpisodes(episodes: List<EpisodeEntity>)

    /**
     * Rows are matched by id, and an episode with no row is skipped.
     */
    @Update
    suspend fun updateEpisodes(episodes: List<EpisodeEntity>)

    /**
     * Takes only SERIES rows whose itemId is an episode of this series, so progress for other
     * series does not leak in.
     */
    @Query(
        "SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = 'SERIES' " +
            "AND itemId IN (SELECT id FROM episodes WHERE seriesId = :seriesId)",
    )
    fun observeProgress(profileId: Long, seriesId: Long): Flow<List<PlaybackProgressEntity>>

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = :type AND itemId = :itemId")
    suspend fun progress(profileId: Long, type: MediaType, itemId: Long): PlaybackProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: PlaybackProgressEntity)

    @Query("DELETE FROM playback_progress WHERE profileId = :profileId AND mediaType = :type AND itemId = :itemId")
    suspend fun deleteProgress(profileId: Long, type: MediaType, itemId: Long)

    /** Per series with any progress: episodes finished (at least nine tenths seen) and episodes in all. */
    @Query(
        "SELECT e.seriesId AS seriesId, " +
            "SUM(CASE WHEN p.durationMs > 0 AND p.positionMs * 10 >= p.durationMs * 9 THEN 1 ELSE 0 END) AS done, " +
            "COUNT(e.id) AS total FROM episodes e LEFT JOIN playback_progress p ON p.itemId = e.id " +
            "AND p.mediaType = 'SERIES' AND p.profileId = :profileId GROUP BY e.seriesId HAVING COUNT(p.itemId) > 0",
    )
    /**
     * COUNT(p.itemId) counts only episodes that matched a progress row, so HAVING drops series
     * with none. The progress key allows one row per episode for a profile, so total counts each
     * episode once. An episode is done at nine tenths, tested without division; a durationMs of 0
     * never counts. Example: duration 3,000,000 and position 2,700,000 give 27,000,000 ≥
     * 27,000,000, so it is done.
     */
    fun observeWatchCounts(profileId: Long): Flow<List<SeriesWatchCount>>

    /**
     * The type and item form the key, so there is at most one row.
     */
    @Query("SELECT * FROM metadata_cache WHERE mediaType = :type AND itemId = :itemId")
    suspend fun metadata(type: MediaType, itemId: Long): MetadataCacheEntity?

    @Query("SELECT * FROM metadata_cache WHERE mediaType = :type AND itemId IN (:itemIds)")
    suspend fun metadata(type: MediaType, itemIds: List<Long>): List<MetadataCacheEntity>

    /**
     * Replaces the whole row, so any field left null in entry erases the cached value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMetadata(entry: MetadataCacheEntity)

    @Query("DELETE FROM metadata_cache WHERE mediaType = :type AND itemId = :itemId")
    suspend fun deleteMetadata(type: MediaType, itemId: Long)
}
