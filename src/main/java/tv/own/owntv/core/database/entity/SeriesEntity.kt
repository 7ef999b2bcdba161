package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A series of a source's catalog, as the provider describes it. */
@Entity(tableName = "series", indices = [Index("sourceId")])
data class SeriesEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val name: String,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val plot: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val releaseDate: String? = null,
    val firstAirDate: String? = null,
    val qualityRank: Int? = null,
    val advertisedCapabilities: String? = null,
    val remoteId: String? = null,
)
