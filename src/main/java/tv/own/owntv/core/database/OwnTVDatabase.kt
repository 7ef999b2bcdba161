/*
 * Declares the Room database: the eighteen entity tables it holds, the converters that store enum
 * columns by name, and fourteen DAO accessors whose bodies Room generates. Callers build one
 * instance and reach every table through these accessors. The DAOs' queries join and subquery
 * across tables, such as favourites with channels and history with episodes, so all of those
 * tables have to live in this one database. With version 1, exportSchema off and no migrations in
 * this class, a change to any entity's columns needs a version bump and a migration or a
 * destructive fallback in the builder.
 */
package tv.own.owntv.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tv.own.owntv.core.database.dao.CatalogDao
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.HomeDao
import tv.own.owntv.core.database.dao.LibraryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ReminderDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.SubtitleDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.SubtitleCacheEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.epg.EpgSourceDao

/** The app's database, built as `Room.databaseBuilder(context, OwnTVDatabase::class.java, "owntv.db")`. */
@Database(
    entities = [
        CategoryEntity::class,
        ChannelEntity::class,
        DownloadEntity::class,
        EpgProgrammeEntity::class,
        EpgSource::class,
        EpisodeEntity::class,
        MetadataCacheEntity::class,
        MovieEntity::class,
        PlaybackProgressEntity::class,
        PlaylistEntity::class,
        ProfileEntity::class,
        RecordingEntity::class,
        ReminderEntity::class,
        SeriesEntity::class,
        SourceEntity::class,
        WatchHistoryEntity::class,
        FavoriteEntity::class,
        SubtitleCacheEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * These converters apply to every entity and DAO of this database, which is how MediaType,
 * DownloadStatus and the other enum parameters in the queries bind as their names.
 */
@TypeConverters(Converters::class)
abstract class OwnTVDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao
    abstract fun categoryDao(): CategoryDao
    abstract fun downloadDao(): DownloadDao
    /**
     * The only accessor from the epg package; it matches the EpgSource entity registered beside
     * the catalogue entities.
     */
    abstract fun epgSourceDao(): EpgSourceDao
    abstract fun historyDao(): HistoryDao
    abstract fun profileDao(): ProfileDao
    abstract fun reminderDao(): ReminderDao
    abstract fun sourceDao(): SourceDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun subtitleDao(): SubtitleDao
    abstract fun libraryDao(): LibraryDao
    abstract fun seriesDao(): SeriesDao
    abstract fun movieDao(): MovieDao
    abstract fun homeDao(): HomeDao
}
