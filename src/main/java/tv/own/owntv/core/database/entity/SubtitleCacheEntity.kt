package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.MediaType

/** A subtitle file downloaded from the subtitle service for a movie or episode, kept at [path]. */
@Entity(tableName = "subtitle_cache", indices = [Index("mediaType", "itemId")])
data class SubtitleCacheEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaType: MediaType,
    val itemId: Long,
    val label: String,
    val language: String,
    val path: String,
    val downloadedAt: Long,
)
