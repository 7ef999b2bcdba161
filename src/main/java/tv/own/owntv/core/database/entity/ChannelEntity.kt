package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A live channel of a source. */
@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val name: String,
    val number: Int? = null,
    val logoUrl: String? = null,
    val resolution: String? = null,
    val catchup: Boolean = false,
)
