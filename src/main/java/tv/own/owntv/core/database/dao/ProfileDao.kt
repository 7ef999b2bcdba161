/*
 * Creates, lists and reads profiles, and changes only their avatar and picture columns.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ProfileEntity

@Dao
interface ProfileDao {
    @Insert
    suspend fun insert(profile: ProfileEntity): Long

    @Query("SELECT * FROM profiles ORDER BY id")
    fun observeAll(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getById(id: Long): ProfileEntity?

    @Query("SELECT * FROM profiles ORDER BY id")
    suspend fun getAll(): List<ProfileEntity>

    /**
     * Changes only avatarId; an id with no row updates nothing.
     */
    @Query("UPDATE profiles SET avatarId = :avatarId WHERE id = :id")
    suspend fun setAvatar(id: Long, avatarId: Int)

    /**
     * Only clears the column; the picture file at the old path is not removed here.
     */
    @Query("UPDATE profiles SET picturePath = NULL WHERE id = :id")
    suspend fun clearPicture(id: Long)
}
