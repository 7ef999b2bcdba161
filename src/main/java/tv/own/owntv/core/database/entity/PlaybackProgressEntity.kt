package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/** Where a profile stopped in a movie or episode. */
@Entity(tableName = "playback_progress", primaryKeys = ["profileId", "mediaType", "itemId"])
data class PlaybackProgressEntity(
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val positionMs: Long,
    val durationMs: Long,
)
