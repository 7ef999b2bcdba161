/*
 * Dismisses a due reminder by its id through ReminderManager, the same call the NOTIFY path of
 * handleDueReminder makes.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.reminder.ReminderManager

/** Dismisses the due reminder. */
internal suspend fun dismissReminder(
    reminderManager: ReminderManager,
    dueReminder: ReminderEntity
) {
    reminderManager.dismiss(dueReminder.id)
}
