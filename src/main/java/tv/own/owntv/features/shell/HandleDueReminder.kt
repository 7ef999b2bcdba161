/*
 * Acts on a reminder that has come due according to the reminder mode setting: switch to it, toast
 * and dismiss it, or leave it alone.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.State
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.ui.components.InAppToastState

/** Applies the configured post-due reminder behaviour. */
internal suspend fun handleDueReminder(
    dueReminder: ReminderEntity?,
    watchReminder: (ReminderEntity) -> Unit,
    reminderText: String?,
    toast: InAppToastState,
    reminderManager: ReminderManager,
    reminderMode: State<SettingsRepository.ReminderMode>
) {
    // A null reminder means nothing is due, so the function returns without reading the mode.
    val r = dueReminder ?: return
    when (reminderMode.value) {
        // SWITCH hands the reminder to the caller's callback and does not dismiss it here.
        SettingsRepository.ReminderMode.SWITCH -> watchReminder(r)
        SettingsRepository.ReminderMode.NOTIFY -> {
            if (reminderText != null) toast.show(reminderText)
            // The reminder is dismissed even when reminderText is null and no toast appears.
            reminderManager.dismiss(r.id)
        }
        // ASK takes no action here and leaves the reminder undismissed.
        SettingsRepository.ReminderMode.ASK -> Unit
    }
}
