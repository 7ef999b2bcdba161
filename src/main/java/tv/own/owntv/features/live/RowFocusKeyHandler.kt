/*
 * Wraps one row's key logic as a (KeyEvent) -> Boolean, one instance per row, where pos is that
 * row's index in visible. Together with RoundRobinKeyHandler it closes the focus loop between the
 * search field and the rows.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Key handler for a row: with round-robin on, Up on the first row or Down on
// the last row goes back to the search field at the top of the list. Other
// keys and rows fall through to normal focus traversal.
internal class RowFocusKeyHandler(
    private val roundRobin: Boolean,
    private val pos: Int,
    private val visible: List<Int>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val searchFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events pass through, so only the press starts the jump.
        if (!roundRobin || event.type != KeyEventType.KeyDown) return false
        val atStart = event.key == Key.DirectionUp && pos == 0
        // With a single visible row, pos 0 is both first and last, so both Up and Down return to
        // search.
        val atEnd = event.key == Key.DirectionDown && pos == visible.lastIndex
        if (!atStart && !atEnd) return false
        // Consume the event, scroll to the top and focus the search field one
        // frame later, once it has been composed.
        scope.launch {
            listState.scrollToItem(0)
            withFrameNanos {}
            runCatching { searchFocus.requestFocus() }
        }
        // Returning true consumes the key press, so the default focus move does not run while the
        // coroutine scrolls.
        return true
    }
}
