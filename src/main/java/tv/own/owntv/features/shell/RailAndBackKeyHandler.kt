/*
 * Three shell key interceptors, each a (KeyEvent) -> Boolean, keep their state in Compose state
 * holders they are given; this one tracks horizontal arrow timing, rail focus and a Back hold. On
 * Back KeyDown it starts a coroutine timer in backHoldJob. The KeyUp cancels that timer and reads
 * backLongFired to decide whether to consume the release, so KeyDown must come before its KeyUp
 * for the toggle to be reachable.
 */
package tv.own.owntv.features.shell

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Rail/back key interceptor: records when a horizontal arrow key goes down, marks the rail
 * focused while it holds focus, and implements the Back key's click-vs-long-press behavior.
 * Holding Back for 600ms toggles the now-playing focus, and the matching KeyUp is then
 * consumed; a short press is left to the normal back handling.
 */
internal class RailAndBackKeyHandler(
    private val railHasFocus: Boolean,
    private val longPressBackArmed: Boolean,
    private val scope: CoroutineScope,
    private val railKeyAt: MutableLongState,
    private val railFocused: MutableState<Boolean>,
    private val backHoldJob: MutableState<Job?>,
    private val backLongFired: MutableState<Boolean>,
    private val toggleNowPlayingFocus: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * The result is true only for a Back KeyUp that follows a fired long press; every other event
     * returns false, so later handlers still receive it.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Record when a horizontal arrow was pressed, and mark the rail focused while it
        // holds focus.
        if (e.type == KeyEventType.KeyDown) {
            if (e.key == Key.DirectionLeft || e.key == Key.DirectionRight) {
                railKeyAt.longValue = SystemClock.uptimeMillis()
            }
            if (railHasFocus) railFocused.value = true
        }
        if (e.key != Key.Back) return false
        when (e.type) {
            KeyEventType.KeyDown -> {
                // The null check means key-repeat KeyDowns of a held Back key do not start extra
                // timers, because only the first down of a hold finds no job.
                if (longPressBackArmed && backHoldJob.value == null) {
                    // The flag is cleared before each new hold so a stale true from an earlier
                    // hold cannot swallow this release.
                    backLongFired.value = false
                    backHoldJob.value = scope.launch {
                        delay(600L)
                        backLongFired.value = true
                        toggleNowPlayingFocus()
                    }
                }
            }
            KeyEventType.KeyUp -> {
                // Releasing before 600ms cancels the timer before the toggle runs, and clearing
                // the job to null lets the next KeyDown arm a fresh timer.
                backHoldJob.value?.cancel()
                backHoldJob.value = null
                // Consume the release if the long press fired; otherwise let it pass on to
                // the normal back handling.
                return backLongFired.value.also { backLongFired.value = false }
            }
            else -> Unit
        }
        // Back KeyDown and any other event type on Back fall through here unconsumed.
        return false
    }
}
