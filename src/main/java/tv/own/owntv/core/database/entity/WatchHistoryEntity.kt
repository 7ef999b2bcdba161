package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/**
 * One watched item of a profile, kept once per item with the latest [watchedAt]. A SERIES row
 * points at an episode ([itemId]) and carries its [seriesId].
 */
@Entity(tableName = "watch_history", primaryKeys = ["profileId", "mediaType", "itemId"])
data class WatchHistoryEntity(
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val watchedAt: Long,
    val seriesId: Long? = null,
)
