package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A live channel of a source. [streamUrl] is the address to play (a portal's command for portals),
 * [streamId] the provider's id, [epgChannelId] the channel's id in the guide.
 */
@Entity(tableName = "channels", indices = [Index("sourceId"), Index("categoryId")])
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val name: String,
    val number: Int? = null,
    val logoUrl: String? = null,
    val resolution: String? = null,
    val catchup: Boolean = false,
    val categoryId: Long? = null,
    val streamId: String? = null,
    val streamUrl: String? = null,
    val epgChannelId: String? = null,
)
