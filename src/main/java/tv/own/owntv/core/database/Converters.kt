/*
 * Room type converters that store each of five enums as its name text and read it back through
 * valueOf, so every enum column holds plain names such as 'LIVE' or 'QUEUED' that the DAO queries
 * can compare as string literals.
 */
package tv.own.owntv.core.database

import androidx.room.TypeConverter
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.PlaylistRefresh

/** Stores enums by name, so the SQL can compare them with their names. */
class Converters {
    @TypeConverter fun fromMediaType(value: MediaType): String = value.name
    /**
     * valueOf throws IllegalArgumentException for a stored name that matches no entry, so renaming
     * an entry breaks reading its old rows; the same holds for each to-converter below.
     */
    @TypeConverter fun toMediaType(value: String): MediaType = MediaType.valueOf(value)

    @TypeConverter fun fromDownloadStatus(value: DownloadStatus): String = value.name
    @TypeConverter fun toDownloadStatus(value: String): DownloadStatus = DownloadStatus.valueOf(value)

    @TypeConverter fun fromDownloadReason(value: DownloadReason): String = value.name
    @TypeConverter fun toDownloadReason(value: String): DownloadReason = DownloadReason.valueOf(value)

    @TypeConverter fun fromSourceType(value: SourceType): String = value.name
    @TypeConverter fun toSourceType(value: String): SourceType = SourceType.valueOf(value)

    @TypeConverter fun fromPlaylistRefresh(value: PlaylistRefresh): String = value.name
    @TypeConverter fun toPlaylistRefresh(value: String): PlaylistRefresh = PlaylistRefresh.valueOf(value)
}
