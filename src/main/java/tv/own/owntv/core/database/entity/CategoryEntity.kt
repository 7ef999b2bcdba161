package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.MediaType

/** A provider's category of live channels, movies or series, in the provider's [position] order. */
@Entity(tableName = "categories", indices = [Index("sourceId")])
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val type: MediaType,
    val remoteId: String,
    val name: String,
    val position: Int,
)
