/*
 * Room DAO for watch history. Rows are matched by profile, media type and item id; for SERIES rows
 * the item id is an episode and seriesId names its series. Writes come in graded strengths: record
 * overwrites, insertIfAbsent keeps an existing row, bumpIfNewer only moves an existing time
 * forward, and removeIfOlderThan deletes only rows not touched since a given time, so a caller can
 * apply an entry without losing a newer time already stored. The orphan purges and the per-source
 * export tie rows back to the catalogue tables through subqueries.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

/**
 * Watch history, one row per profile and item. Lists come newest first. An item is an orphan once
 * its channel, movie or episode (for SERIES rows) is gone from the catalog.
 */
@Dao
interface HistoryDao {
    /** Stores the entry, replacing the item's previous one. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun record(entry: WatchHistoryEntity)

    /**
     * IGNORE leaves an existing row untouched, watchedAt included; followed by bumpIfNewer it
     * stores the later time: stored 500 and incoming 800 ends at 800, stored 900 stays 900.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(entry: WatchHistoryEntity)

    /** Moves an existing entry's time forward to [watchedAt]; never backwards, never inserts. */
    @Query(
        "UPDATE watch_history SET watchedAt = :watchedAt WHERE profileId = :profileId " +
            "AND mediaType = :mediaType AND itemId = :itemId AND watchedAt < :watchedAt",
    )
    suspend fun bumpIfNewer(profileId: Long, mediaType: MediaType, itemId: Long, watchedAt: Long)

    @Query(
        "DELETE FROM watch_history WHERE profileId = :profileId AND mediaType = :type " +
            "AND itemId = :itemId AND watchedAt < :at",
    )
    /**
     * Deletes only when the stored time is strictly earlier than at: with at 1000, a row watched
     * at 999 goes and one watched at 1000 stays.
     */
    suspend fun removeIfOlderThan(profileId: Long, type: MediaType, itemId: Long, at: Long)

    /** Removes this one entry if its item is an orphan. */
    @Query(
        "DELETE FROM watch_history WHERE profileId = :profileId AND mediaType = :type AND itemId = :itemId " +
            "AND NOT EXISTS (SELECT 1 FROM channels WHERE :type = 'LIVE' AND id = :itemId) " +
            "AND NOT EXISTS (SELECT 1 FROM movies WHERE :type = 'MOVIE' AND id = :itemId) " +
            "AND NOT EXISTS (SELECT 1 FROM episodes WHERE :type = 'SERIES' AND id = :itemId)",
    )
    /**
     * Each NOT EXISTS is true for the types it does not name, so only the subquery for type
     * decides: a LIVE row is removed when channels lacks the id, whatever movies or episodes hold.
     */
    suspend fun purgeSnapshotOrphan(profileId: Long, type: MediaType, itemId: Long)

    /**
     * Null when the profile has no entry for this item.
     */
    @Query("SELECT watchedAt FROM watch_history WHERE profileId = :profileId AND mediaType = :type AND itemId = :itemId")
    suspend fun watchedAt(profileId: Long, type: MediaType, itemId: Long): Long?

    @Query("SELECT * FROM watch_history WHERE profileId = :profileId ORDER BY watchedAt DESC LIMIT 1")
    fun observeMostRecent(profileId: Long): Flow<WatchHistoryEntity?>

    @Query(
        "SELECT * FROM watch_history WHERE profileId = :profileId AND mediaType = :type " +
            "ORDER BY watchedAt DESC LIMIT 1",
    )
    fun observeMostRecentOfType(profileId: Long, type: MediaType): Flow<WatchHistoryEntity?>

    @Query("SELECT * FROM watch_history WHERE profileId = :profileId ORDER BY watchedAt DESC")
    suspend fun getForProfile(profileId: Long): List<WatchHistoryEntity>

    @Query(
        "SELECT EXISTS(SELECT 1 FROM watch_history WHERE profileId = :profileId AND mediaType = :type " +
            "AND itemId = :itemId)",
    )
    /**
     * SQLite returns EXISTS as 0 or 1, which Room reads as the Boolean.
     */
    suspend fun exists(profileId: Long, type: MediaType, itemId: Long): Boolean

    @Query(
        "SELECT itemId FROM watch_history WHERE profileId = :profileId AND mediaType = 'SERIES' " +
            "AND seriesId = :seriesId ORDER BY watchedAt DESC",
    )
    /**
     * Returns episode ids, because SERIES rows keep the episode in itemId, most recently watched
     * first.
     */
    suspend fun episodeIdsInHistory(profileId: Long, seriesId: Long): List<Long>

    @Query("DELETE FROM watch_history WHERE profileId = :profileId AND mediaType = :type AND itemId = :itemId")
    suspend fun remove(profileId: Long, type: MediaType, itemId: Long)

    /**
     * Clears a whole series for the profile at once through seriesId, rather than one episode at a
     * time.
     */
    @Query("DELETE FROM watch_history WHERE profileId = :profileId AND mediaType = 'SERIES' AND seriesId = :seriesId")
    suspend fun removeSeriesEpisodes(profileId: Long, seriesId: Long)

    /**
     * Room re-emits this Flow on any change to watch_history, including other profiles' rows.
     */
    @Query("SELECT COUNT(*) FROM watch_history WHERE profileId = :profileId AND mediaType = :type")
    fun count(profileId: Long, type: MediaType): Flow<Int>

    /** Removes every orphan entry of every profile. */
    @Query(
        "DELETE FROM watch_history WHERE " +
            "(mediaType = 'LIVE' AND itemId NOT IN (SELECT id FROM channels)) " +
            "OR (mediaType = 'MOVIE' AND itemId NOT IN (SELECT id FROM movies)) " +
            "OR (mediaType = 'SERIES' AND itemId NOT IN (SELECT id FROM episodes))",
    )
    /**
     * A SERIES row is judged by its episode id only: a row whose episode still exists stays even
     * if its seriesId no longer matches a series.
     */
    suspend fun purgeOrphans()

    @Query("SELECT * FROM watch_history ORDER BY profileId, watchedAt DESC")
    suspend fun getAllOnce(): List<WatchHistoryEntity>

    @Query("SELECT * FROM watch_history WHERE profileId = :profileId AND mediaType = :type ORDER BY watchedAt DESC")
    suspend fun getForProfileType(profileId: Long, type: MediaType): List<WatchHistoryEntity>

    /** Every profile's entries for items of the source [sourceId]. */
    @Query(
        "SELECT profileId, mediaType AS type, itemId, watchedAt FROM watch_history WHERE " +
            "(mediaType = 'LIVE' AND itemId IN (SELECT id FROM channels WHERE sourceId = :sourceId)) " +
            "OR (mediaType = 'MOVIE' AND itemId IN (SELECT id FROM movies WHERE sourceId = :sourceId)) " +
            "OR (mediaType = 'SERIES' AND seriesId IN (SELECT id FROM series WHERE sourceId = :sourceId)) " +
            "ORDER BY profileId, watchedAt DESC",
    )
    /**
     * Aliasing mediaType as type fills UserDataExportRow's field; SERIES rows are found through
     * seriesId rather than the episode, so they are exported even when the episode itself is gone.
     */
    suspend fun exportRowsForSource(sourceId: Long): List<UserDataExportRow>

    @Query("DELETE FROM watch_history WHERE profileId = :profileId AND mediaType = :type")
    suspend fun clearType(profileId: Long, type: MediaType)

    @Query("DELETE FROM watch_history WHERE profileId = :profileId")
    suspend fun clear(profileId: Long)
}
