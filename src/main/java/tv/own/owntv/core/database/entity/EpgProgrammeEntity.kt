package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One guide programme of a channel, its window in epoch milliseconds. */
@Entity(tableName = "epg_programmes", indices = [Index("channelId", "startMs")])
data class EpgProgrammeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelId: Long,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val description: String? = null,
)
