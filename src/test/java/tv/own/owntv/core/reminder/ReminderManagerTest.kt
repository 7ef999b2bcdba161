/*
 * Checks ReminderManager against the real clock. A reminder set 700 ms ahead must appear in due
 * only once its start time has passed, and must leave due when dismissed.
 */
package tv.own.owntv.core.reminder

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.database.OwnTVDatabase

@RunWith(RobolectricTestRunner::class)
class ReminderManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).build()
    private val reminders = ReminderManager(context, db.reminderDao())

    @After
    fun close() = db.close()

    @Test
    fun aReminderComesDueWhenItsStartComesUntilDismissed() = runBlocking {
        val start = System.currentTimeMillis() + 700
        val id = reminders.remind(7, "Match Day", start)
        // Reminding again with the same channel, title and start returns the existing id instead
        // of adding a second reminder.
        assertEquals(id, reminders.remind(7, "Match Day", start))
        // This reminder starts an hour later, so it must still be absent when the first one comes
        // due.
        reminders.remind(7, "Goals Round-up", start + 3_600_000)
        assertEquals(emptyList<Long>(), reminders.due.first().map { it.id })
        // Waits for the first non-empty emission and fails after 5 seconds.
        val due = withTimeout(5_000) { reminders.due.first { it.isNotEmpty() } }
        assertEquals(listOf(id), due.map { it.id })
        assertEquals(true, System.currentTimeMillis() >= start)
        reminders.dismiss(id)
        assertEquals(emptyList<Long>(), reminders.due.first().map { it.id })
    }
}
