/*
 * Focus helpers shared by the screens: traps that keep D-pad focus inside a group, the focus
 * requester hook-up for grid and list items, and a guard against the key-up of the long press
 * that opened a menu.
 */
package tv.own.owntv.ui.components

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

private val directionalMoves = listOf(
    FocusDirection.Up,
    FocusDirection.Down,
    FocusDirection.Left,
    FocusDirection.Right,
    FocusDirection.Next,
    FocusDirection.Previous,
)

/**
 * Keeps D-pad moves inside the focus group that follows this modifier. Programmatic focus
 * requests still leave it.
 */
fun Modifier.trapAllFocusExit(): Modifier = focusProperties {
    onExit = { if (requestedFocusDirection in directionalMoves) cancelFocusChange() }
}

/** Keeps Up and Down moves inside the following focus group; Left and Right still leave it. */
fun Modifier.trapVerticalFocusExit(): Modifier = focusProperties {
    onExit = {
        if (requestedFocusDirection == FocusDirection.Up || requestedFocusDirection == FocusDirection.Down) {
            cancelFocusChange()
        }
    }
}

/**
 * Attaches the shared requesters to a grid or list item: the item whose menu was open ([contextId])
 * gets [contextFocus], the remembered selection ([targetId]) gets [gridFocus] and the first item
 * gets [firstFocus], so each can be focused again after the list is rebuilt.
 */
fun Modifier.gridFocusTarget(
    uid: Long,
    index: Int,
    contextId: Long?,
    contextFocus: FocusRequester,
    targetId: Long?,
    gridFocus: FocusRequester,
    firstFocus: FocusRequester,
): Modifier = this
    .then(if (uid == contextId) Modifier.focusRequester(contextFocus) else Modifier)
    .then(if (uid == targetId) Modifier.focusRequester(gridFocus) else Modifier)
    .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier)

private val confirmKeys = setOf(
    NativeKeyEvent.KEYCODE_DPAD_CENTER,
    NativeKeyEvent.KEYCODE_ENTER,
    NativeKeyEvent.KEYCODE_NUMPAD_ENTER,
)

/**
 * A menu opened by a long press of OK is shown while the key is still held, so its repeats and
 * the final key-up would click the first item. Confirm-key events are swallowed until a fresh
 * press (a key-down without repeats) starts inside the menu.
 */
fun Modifier.longPressMenuGuard(): Modifier = composed {
    var armed by remember { mutableStateOf(false) }
    onPreviewKeyEvent { event ->
        if (armed || event.key.nativeKeyCode !in confirmKeys) return@onPreviewKeyEvent false
        if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
            armed = true
            false
        } else {
            true
        }
    }
}
