package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A movie of a source's catalog; [streamUrl] already carries the container extension. */
@Entity(tableName = "movies", indices = [Index("sourceId")])
data class MovieEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val name: String,
    val posterUrl: String? = null,
    val categoryId: Long? = null,
    val streamId: String? = null,
    val streamUrl: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val plot: String? = null,
)
