/*
 * Arrow-key presses toward the rail side first try to move focus inside the content, and they hand
 * focus to the rail only when the content has no further target that way.
 */
package tv.own.owntv.features.shell

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Pane-escape key interceptor: pressing the arrow toward the rail moves focus within the
 * content in that direction, and when no further target exists there, focuses the rail.
 */
internal class ContentFocusKeyHandler(
    private val contentLtr: Boolean,
    private val contentFocusManager: FocusManager,
    private val focusRail: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handle(event)

    private fun handle(e: KeyEvent): Boolean {
        // When contentLtr is false the rail side is on the right, so both the watched key and the
        // focus direction flip to Right.
        val start = if (contentLtr) Key.DirectionLeft else Key.DirectionRight
        if (e.key != start || e.type != KeyEventType.KeyDown) return false
        // moveFocus returns false when nothing focusable lies in that direction, and only then is
        // focusRail called.
        if (!contentFocusManager.moveFocus(
                if (contentLtr) FocusDirection.Left else FocusDirection.Right
            )
        ) {
            focusRail()
        }
        // That KeyDown is consumed whether focus moved inside the content or to the rail, so no
        // later handler sees it. Its KeyUp still returns false.
        return true
    }

}
