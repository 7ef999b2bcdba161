/*
 * Waits for the next frame before calling focusRail.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.withFrameNanos

private suspend fun awaitFrameThenFocus(focusRail: () -> Unit) {
    // The empty block only suspends until the next frame is dispatched, and focusRail runs after
    // it resumes.
    withFrameNanos { }
    focusRail()
}
