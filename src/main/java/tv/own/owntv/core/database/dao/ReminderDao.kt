package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ReminderEntity

/** A guide programme's window and title, with its channel. */
data class GuideSlot(
    @Embedded val channel: ChannelEntity,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
)

/** The reminders, and the guide programmes that sports and reminders look at. */
@Dao
interface ReminderDao {
    @Query("SELECT * FROM reminders ORDER BY startMs, id")
    fun observeAll(): Flow<List<ReminderEntity>>

    @Insert
    suspend fun insert(reminder: ReminderEntity): Long

    @Query("SELECT * FROM reminders WHERE channelId = :channelId AND startMs = :startMs AND title = :title LIMIT 1")
    suspend fun find(channelId: Long, startMs: Long, title: String): ReminderEntity?

    @Query("DELETE FROM reminders WHERE id = :id")
    suspend fun delete(id: Long)

    /** Programmes on any channel that overlap [fromMs, toMs), earliest first. */
    @Query(
        "SELECT c.*, p.title AS title, p.startMs AS startMs, p.stopMs AS stopMs FROM epg_programmes p " +
            "JOIN channels c ON c.id = p.channelId WHERE p.startMs < :toMs AND p.stopMs > :fromMs " +
            "ORDER BY p.startMs, c.number, c.id",
    )
    suspend fun guideSlots(fromMs: Long, toMs: Long): List<GuideSlot>
}
