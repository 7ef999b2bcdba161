package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType

/** A movie or episode download of a profile and how far it has got. */
@Entity(tableName = "downloads", indices = [Index("profileId"), Index("seriesId"), Index("status")])
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val seriesId: Long? = null,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val reason: DownloadReason = DownloadReason.NONE,
    val bytesDownloaded: Long = 0,
    val totalBytes: Long = 0,
    val httpCode: Int? = null,
    val updatedAt: Long = 0,
)
