/*
 * An effect result that sets the playback session's livePrevious to null when the effect is
 * disposed.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import tv.own.owntv.player.PlaybackSession

private class LivePreviousDisposable(
    private val playbackSession: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        playbackSession.livePrevious = null
    }
}
