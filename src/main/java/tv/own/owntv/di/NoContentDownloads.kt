/*
 * Wraps a download store so that existing records stay readable and removable while nothing can be
 * newly queued or moved into a running state. Every call is forwarded to the wrapped DAO except
 * the two writes that carry a status, which are checked first and swallowed when that status is
 * QUEUED or RUNNING. The wrapper keeps no state of its own, so every flow and query it returns
 * reflects the wrapped store directly.
 */
package tv.own.owntv.di

import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus

/**
 * A [DownloadDao] that lets no new download start: reads and deletes pass
 * through to [original], but [upsert] and [updateProgress] drop every write
 * with a QUEUED or RUNNING status.
 *
 * Writes with any other status are forwarded unchanged.
 */
internal class NoContentDownloads(private val original: DownloadDao) : DownloadDao {
    override fun observeForProfile(profileId: Long): Flow<List<DownloadEntity>> = original.observeForProfile(profileId)
    override fun observeForSeries(seriesId: Long): Flow<List<DownloadEntity>> = original.observeForSeries(seriesId)
    override fun count(profileId: Long): Flow<Int> = original.count(profileId)
    override suspend fun getById(id: Long): DownloadEntity? = original.getById(id)
    /**
     * Only writes are filtered, so rows already stored with a pending status are still returned
     * here.
     */
    override suspend fun pending(): List<DownloadEntity> = original.pending()
    override suspend fun byStatus(status: DownloadStatus): List<DownloadEntity> = original.byStatus(status)
    /**
     * A dropped write returns the id the caller passed in, not an id from the store, so a caller
     * relying on upsert to assign an id gets its own value back; for example, a QUEUED entity with
     * id 7 yields 7 and nothing is written, while any other status returns whatever the wrapped
     * upsert returns.
     */
    override suspend fun upsert(entity: DownloadEntity): Long =
        if (entity.status == DownloadStatus.QUEUED || entity.status == DownloadStatus.RUNNING) {
            // ignored by design (see KDoc) -- report the caller's id
            entity.id
        } else {
            original.upsert(entity)
        }

    override suspend fun updateProgress(
        id: Long,
        status: DownloadStatus,
        bytesDownloaded: Long,
        totalBytes: Long,
        updatedAt: Long,
        reason: DownloadReason,
        httpCode: Int?,
    ) {
        // A RUNNING update also drops its byte counts and HTTP code, so the stored progress of an
        // in-flight row stays where it was; a move to any other status is forwarded with all
        // fields.
        if (status == DownloadStatus.QUEUED || status == DownloadStatus.RUNNING) {
            // ignored by design (see KDoc)
        } else {
            original.updateProgress(id, status, bytesDownloaded, totalBytes, updatedAt, reason, httpCode)
        }
    }

    /**
     * Deletion is forwarded so downloads that already exist can still be removed.
     */
    override suspend fun delete(download: DownloadEntity) = original.delete(download)
}
