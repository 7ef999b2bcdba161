package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/** Cached TMDb details of one item; the JSON columns hold arrays. */
@Entity(tableName = "metadata_cache", primaryKeys = ["mediaType", "itemId"])
data class MetadataCacheEntity(
    val mediaType: MediaType,
    val itemId: Long,
    val title: String? = null,
    val overview: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val airDate: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val logoPath: String? = null,
    val trailerKey: String? = null,
    val genresJson: String? = null,
    val castJson: String? = null,
)
