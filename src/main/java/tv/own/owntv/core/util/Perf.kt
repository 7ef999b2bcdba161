package tv.own.owntv.core.util

import android.os.Process
import android.os.SystemClock
import android.util.Log

/** Start-up timing: each stamp logs the milliseconds since the process started. */
object Perf {
    fun stamp(label: String) {
        val ms = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        Log.i("Perf", "$label +${ms}ms")
    }
}
