package tv.own.owntv.core.reminder

import android.content.Context
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest
import tv.own.owntv.core.database.dao.ReminderDao
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match

/**
 * Reminders of programmes and matches: each names a channel and a start time, and comes [due] when
 * that time comes, until it is dismissed.
 */
class ReminderManager(private val context: Context, private val dao: ReminderDao) {
    val reminders: Flow<List<ReminderEntity>> = dao.observeAll()

    /** The reminders whose start has come, updated when one comes due or the list changes. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val due: Flow<List<ReminderEntity>> = reminders.transformLatest { all ->
        while (true) {
            val now = System.currentTimeMillis()
            emit(all.filter { it.startMs <= now })
            val next = all.filter { it.startMs > now }.minOfOrNull { it.startMs } ?: break
            delay(next - now)
        }
    }.distinctUntilChanged()

    /** Reminds of the programme [title] on [channelId] at [startMs]; the same one twice is kept once. */
    suspend fun remind(channelId: Long, title: String, startMs: Long): Long =
        dao.find(channelId, startMs, title)?.id ?: dao.insert(ReminderEntity(channelId = channelId, title = title, startMs = startMs))

    /** Reminds of [match] on the first channel that shows it; null when none does. */
    suspend fun remind(match: Match, options: List<WatchOption>): Long? {
        val channel = options.firstOrNull()?.channel ?: return null
        return remind(channel.id, MatchNotifications.pair(context, match), match.startMs)
    }

    suspend fun dismiss(id: Long) = dao.delete(id)
}
