/*
 * linked lists an item's files newest first. get returns the full row with its path. delete
 * removes the row by the same cache id, leaving the file itself alone.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tv.own.owntv.core.database.entity.SubtitleCacheEntity
import tv.own.owntv.core.model.MediaType

/** Subtitle files downloaded for movies and episodes. */
@Dao
interface SubtitleDao {
    @Insert
    suspend fun insert(subtitle: SubtitleCacheEntity): Long

    /**
     * Aliases id to cacheId so Room can fill LinkedSubtitle.
     */
    @Query("SELECT id AS cacheId, label FROM subtitle_cache WHERE mediaType = :type AND itemId = :itemId ORDER BY downloadedAt DESC")
    suspend fun linked(type: MediaType, itemId: Long): List<LinkedSubtitle>

    @Query("SELECT * FROM subtitle_cache WHERE id = :cacheId")
    suspend fun get(cacheId: Long): SubtitleCacheEntity?

    @Query("DELETE FROM subtitle_cache WHERE id = :cacheId")
    suspend fun delete(cacheId: Long)
}
