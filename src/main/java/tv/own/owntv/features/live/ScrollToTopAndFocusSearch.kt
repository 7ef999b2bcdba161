/*
 * A suspending helper, so it must run inside a coroutine; it returns only after the scroll and the
 * one-frame wait have both finished.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Scrolls the list back to the top, waits one frame so the search field is
// composed, then moves focus to it. Failures of either step are ignored.
internal suspend fun scrollToTopAndFocusSearch(
    listState: LazyListState,
    searchFocus: FocusRequester,
) {
    runCatching { listState.scrollToItem(0) }
    // scrollToItem jumps without animation, so this frame is the only pause before focus is
    // requested.
    withFrameNanos {}
    runCatching { searchFocus.requestFocus() }
}
