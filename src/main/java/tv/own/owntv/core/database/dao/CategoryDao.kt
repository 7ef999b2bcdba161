/*
 * Room DAO for the categories a source imported per media type, read back by their stored position
 * and replaced by deleting one source-and-type set before inserting the new one.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface CategoryDao {
    @Insert
    suspend fun insertAll(categories: List<CategoryEntity>): List<Long>

    @Query("SELECT * FROM categories WHERE sourceId = :sourceId AND type = :type ORDER BY position")
    suspend fun getForSource(sourceId: Long, type: MediaType): List<CategoryEntity>

    @Query("DELETE FROM categories WHERE sourceId = :sourceId AND type = :type")
    suspend fun deleteForSource(sourceId: Long, type: MediaType)
}
