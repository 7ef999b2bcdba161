/*
 * Room DAO for the download queue: observed lists for a profile or series, reads of pending rows
 * or one status, upserts and progress updates. Status and reason are stored by enum name, which is
 * why pending can compare against 'QUEUED' and 'RUNNING' literals.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus

@Dao
interface DownloadDao {
    @Query("SELECT * FROM downloads WHERE profileId = :profileId ORDER BY id")
    fun observeForProfile(profileId: Long): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE seriesId = :seriesId ORDER BY id")
    fun observeForSeries(seriesId: Long): Flow<List<DownloadEntity>>

    @Query("SELECT COUNT(*) FROM downloads WHERE profileId = :profileId")
    fun count(profileId: Long): Flow<Int>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun getById(id: Long): DownloadEntity?

    /** Downloads still to be worked on: queued or running, oldest first. */
    @Query("SELECT * FROM downloads WHERE status IN ('QUEUED', 'RUNNING') ORDER BY id")
    suspend fun pending(): List<DownloadEntity>

    @Query("SELECT * FROM downloads WHERE status = :status ORDER BY id")
    suspend fun byStatus(status: DownloadStatus): List<DownloadEntity>

    /** Inserts or replaces the row and returns its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DownloadEntity): Long

    /**
     * Rewrites every progress field together, httpCode included (null clears it), so a caller must
     * pass the current values of any it does not mean to change; an id with no row updates
     * nothing.
     */
    @Query(
        "UPDATE downloads SET status = :status, bytesDownloaded = :bytesDownloaded, " +
            "totalBytes = :totalBytes, updatedAt = :updatedAt, reason = :reason, httpCode = :httpCode " +
            "WHERE id = :id",
    )
    suspend fun updateProgress(
        id: Long,
        status: DownloadStatus,
        bytesDownloaded: Long,
        totalBytes: Long,
        updatedAt: Long,
        reason: DownloadReason,
        httpCode: Int?,
    )

    @Delete
    suspend fun delete(download: DownloadEntity)
}
