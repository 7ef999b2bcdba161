/*
 * Implements the function type (KeyEvent) -> Boolean, so an instance can be passed straight in as
 * a key callback, where true consumes the event. The editing flag is read on every call, so a
 * change after construction takes effect at once. The visible and rowFocusers lists are fixed at
 * construction and must line up by index, because the resolved row index picks its FocusRequester
 * directly.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Key handler for the search field: with round-robin on and the field not
// being edited, Up/Down jumps to the row picked by searchableRoundRobinIndex.
internal class RoundRobinKeyHandler(
    private val roundRobin: Boolean,
    private val visible: List<Int>,
    private val scope: CoroutineScope,
    private val categorySearchEditing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val rowFocusers: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false while editing leaves the arrows to the text field's own handling.
        if (!roundRobin || categorySearchEditing.value) return false
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.DirectionUp && event.key != Key.DirectionDown) return false
        val dir = if (event.key == Key.DirectionUp) -1 else 1
        // -1 = search field.
        val resolved = searchableRoundRobinIndex(-1, dir, visible.size) ?: return false
        if (resolved >= 0) {
            // Jump + focus on a coroutine so the target row gets composed first.
            scope.launch {
                // Row 0 sits at list index 1, the same offset scrollToItemAndFocus uses.
                listState.scrollToItem(resolved + 1)
                withFrameNanos {}
                runCatching { rowFocusers[resolved].requestFocus() }
            }
        }
        // A negative resolved index still consumes the key, so focus stays on the search field.
        return true
    }
}
