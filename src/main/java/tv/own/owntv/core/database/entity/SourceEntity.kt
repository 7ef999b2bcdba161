package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.SourceType

/** A playlist source: where the catalog is read from and how. */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val type: SourceType,
    val userAgent: String? = null,
    val epgUrl: String? = null,
    val createdAt: Long,
)
