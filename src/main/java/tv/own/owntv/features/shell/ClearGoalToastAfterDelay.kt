/*
 * Clears the goal toast once it has been visible for eight seconds.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tv.own.owntv.core.sports.MatchAlert

/** Drops the goal toast after a short display window. */
internal suspend fun clearGoalToastAfterDelay(goalToast: MutableState<MatchAlert?>) {
    if (goalToast.value != null) {
        // If the calling coroutine is cancelled during this wait, the toast stays set.
        delay(8_000L)
        goalToast.value = null
    }
}
