package tv.own.owntv.core.epg

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Index
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ChannelEntity

/** A guide feed (an XMLTV address); [lastSyncAt] is when its programmes were last loaded. */
@Entity(tableName = "epg_sources", indices = [Index("url", unique = true)])
data class EpgSource(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val userAgent: String? = null,
    val lastSyncAt: Long? = null,
)

@Dao
interface EpgSourceDao {
    @Query("SELECT * FROM epg_sources ORDER BY id")
    suspend fun getAll(): List<EpgSource>

    @Query("SELECT * FROM epg_sources ORDER BY id")
    fun observeAll(): Flow<List<EpgSource>>

    @Query("SELECT * FROM epg_sources WHERE url = :url")
    suspend fun getByUrl(url: String): EpgSource?

    @Query("SELECT * FROM epg_sources WHERE id = :id")
    suspend fun getById(id: Long): EpgSource?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(source: EpgSource): Long

    @Update
    suspend fun update(source: EpgSource)
}

/** The stored guide feeds; one per address. */
class EpgSourceStore(private val dao: EpgSourceDao) {
    suspend fun getAll(): List<EpgSource> = dao.getAll()

    suspend fun get(id: Long): EpgSource? = dao.getById(id)

    fun observeAll(): Flow<List<EpgSource>> = dao.observeAll()

    /** The guide with this address, made when there is none yet (a concurrent maker's row is kept). */
    suspend fun ensure(name: String, url: String, userAgent: String?): EpgSource =
        dao.getByUrl(url) ?: dao.insert(EpgSource(name = name, url = url, userAgent = userAgent)).let { dao.getByUrl(url)!! }

    suspend fun update(source: EpgSource) = dao.update(source)
}

/** The channel's logo when it has a usable web address. */
val ChannelEntity.displayLogoUrl: String?
    get() = logoUrl?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
