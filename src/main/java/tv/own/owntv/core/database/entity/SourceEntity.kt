package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.PlaylistRefresh

/**
 * A playlist source: where the catalog is read from and how. Xtream sources log in with
 * [username]/[password]; portals send [mac] (and [serial]/[deviceId], an optional login). The
 * sync flags say which content types are imported; [autoEpg] whether the guide comes along.
 */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val type: SourceType,
    val userAgent: String? = null,
    val epgUrl: String? = null,
    val createdAt: Long,
    val username: String? = null,
    val password: String? = null,
    val mac: String? = null,
    val serial: String? = null,
    val deviceId: String? = null,
    val referer: String? = null,
    val syncLive: Boolean = true,
    val syncVod: Boolean = true,
    val syncSeries: Boolean = true,
    val autoEpg: Boolean = true,
    val refresh: PlaylistRefresh = PlaylistRefresh.OFF,
    val lastSyncAt: Long? = null,
)
