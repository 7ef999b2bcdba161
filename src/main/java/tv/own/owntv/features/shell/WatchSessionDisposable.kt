/*
 * Compose effect cleanup that closes the watch session for the source id captured at creation.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult

import tv.own.owntv.core.live.WatchSession

private class WatchSessionDisposable(
    private val watchingSourceId: Long?,
    private val watchSession: WatchSession,
) : DisposableEffectResult {
    override fun dispose() {
        // A null id skips close entirely.
        watchingSourceId?.let(watchSession::close)
    }
}
