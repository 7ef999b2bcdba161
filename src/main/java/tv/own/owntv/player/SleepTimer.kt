package tv.own.owntv.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Stops playback when its time is up; the shell sets what stopping means. */
class SleepTimer {
    var stopPlayback: (() -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private val endsAtFlow = MutableStateFlow(0L)
    /** When the timer goes off, on the elapsed-realtime clock (0 = not set). */
    val endsAt: StateFlow<Long> = endsAtFlow.asStateFlow()

    private val timeUp = Runnable {
        endsAtFlow.value = 0L
        stopPlayback?.invoke()
    }

    fun start(durationMs: Long) {
        handler.removeCallbacks(timeUp)
        endsAtFlow.value = SystemClock.elapsedRealtime() + durationMs
        handler.postDelayed(timeUp, durationMs)
    }

    fun cancel() {
        handler.removeCallbacks(timeUp)
        endsAtFlow.value = 0L
    }

    fun remainingMs(): Long = endsAt.value.takeIf { it > 0 }?.let { (it - SystemClock.elapsedRealtime()).coerceAtLeast(0L) } ?: 0L
}
