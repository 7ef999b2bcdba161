package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/** An item a profile marked as a favourite: a channel (LIVE), a movie, or a series (SERIES, [itemId] = series id). */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "mediaType", "itemId"])
data class FavoriteEntity(
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val addedAt: Long,
)
