/*
 * Sources are shared rows, and playlists attach them to profiles. A source is inserted once and
 * then linked per profile with insertPlaylist. Removing it takes both delete and deletePlaylists,
 * since neither call removes the other's rows.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.SourceEntity

@Dao
interface SourceDao {
    @Insert
    suspend fun insert(source: SourceEntity): Long

    @Query("SELECT * FROM sources ORDER BY id")
    suspend fun getAllOnce(): List<SourceEntity>

    @Query("SELECT * FROM sources WHERE id = :id")
    suspend fun getById(id: Long): SourceEntity?

    @Update
    suspend fun update(source: SourceEntity)

    /**
     * Removes only the source row; its playlist rows remain until deletePlaylists runs.
     */
    @Query("DELETE FROM sources WHERE id = :id")
    suspend fun delete(id: Long)

    /** Adds the source to a profile's playlists. */
    @Insert
    suspend fun insertPlaylist(playlist: PlaylistEntity): Long

    /**
     * playlists has no unique key on profile and source, so this count tells whether the source is
     * already attached.
     */
    @Query("SELECT COUNT(*) FROM playlists WHERE profileId = :profileId AND sourceId = :sourceId")
    suspend fun playlistCount(profileId: Long, sourceId: Long): Int

    /**
     * Sources come in the order the profile added them; a source linked twice appears twice.
     */
    @Query("SELECT s.* FROM sources s JOIN playlists p ON p.sourceId = s.id WHERE p.profileId = :profileId ORDER BY p.id")
    fun observeForProfile(profileId: Long): Flow<List<SourceEntity>>

    @Query("SELECT * FROM playlists WHERE profileId = :profileId ORDER BY id")
    fun observePlaylists(profileId: Long): Flow<List<PlaylistEntity>>

    /** Takes the source out of every profile's playlists. */
    @Query("DELETE FROM playlists WHERE sourceId = :sourceId")
    suspend fun deletePlaylists(sourceId: Long)
}
