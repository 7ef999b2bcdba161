/*
 * Brings one row of the live list into view and focuses it, using the same pos + 1 offset and the
 * same scroll, frame and focus steps as RoundRobinKeyHandler.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Scroll-then-focus: one frame gives the LazyColumn a chance to compose the
// target row and register its FocusRequester before it is targeted. If the
// target still isn't composed, requestFocus() throws and is ignored.
internal suspend fun scrollToItemAndFocus(
    listState: LazyListState,
    pos: Int,
    target: FocusRequester,
) {
    // Item 0 of the LazyColumn comes before the rows, so row pos >= 0 lives at
    // index pos + 1. A negative pos scrolls to index 0.
    runCatching { listState.scrollToItem(if (pos >= 0) pos + 1 else 0) }
    // Example: pos 4 scrolls to index 5, and after this frame the requester for row 4 can take
    // focus.
    withFrameNanos {}
    runCatching { target.requestFocus() }
}
