/*
 * Compose effect cleanup that detaches the sleep timer's stop-playback callback.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult

import tv.own.owntv.player.SleepTimer

private class SleepTimerDisposable(
    private val sleepTimer: SleepTimer,
) : DisposableEffectResult {
    override fun dispose() {
        // After this the timer holds no stopPlayback callback.
        sleepTimer.stopPlayback = null
    }
}
