/*
 * Serves as a key-event callback that, while a row is carried, moves it one place in the shared
 * index order held by orderState by assigning a new list.
 */
package tv.own.owntv.features.sports

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * D-pad handling while a popup list item is "carried": up and down move the
 * carried row by one place.
 */
internal class MovePopupKeyHandler(
    private val carried: Boolean,
    private val pos: Int,
    private val orderState: MutableState<List<Int>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handle(event)

    private fun handle(keyEvent: KeyEvent): Boolean {
        // Key-up events, and events while nothing is carried, pass through unconsumed.
        if (!carried || keyEvent.type != KeyEventType.KeyDown) return false
        val target = when (keyEvent.key) {
            Key.DirectionUp -> pos - 1
            Key.DirectionDown -> pos + 1
            // Other keys are not consumed.
            else -> return false
        }
        val order = orderState.value
        // A move past either end is still consumed.
        if (target !in order.indices) return true
        orderState.value = order.toMutableList().also {
            // Removing at pos and then inserting at target moves the item one place; for example,
            // [4,7,9] with pos 1 and down becomes [4,9,7].
            it.add(target, it.removeAt(pos))
        }
        return true
    }
}
