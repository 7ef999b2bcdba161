/*
 * Calls two shell key handlers directly as functions on key events. RailAndBackKeyHandler runs its
 * back hold timer on runTest's virtual clock, and ContentFocusKeyHandler works with a fake
 * FocusManager. A true result means the handler consumed the key.
 */
package tv.own.owntv.features.shell

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellKeyHandlersTest {
    /**
     * Wraps a platform key event in Compose's KeyEvent, the type the handlers take.
     */
    private fun key(action: Int, code: Int) = KeyEvent(android.view.KeyEvent(action, code))

    @Test
    fun holdingBackTogglesNowPlayingAndSwallowsTheRelease() = runTest {
        var toggles = 0
        // The mutable states hold what the handler carries between events, such as the pending
        // hold job and whether the long press fired, so one instance must see the whole sequence.
        // backgroundScope cancels any timer still running when the test ends.
        val handler = RailAndBackKeyHandler(
            railHasFocus = false,
            longPressBackArmed = true,
            scope = backgroundScope,
            railKeyAt = mutableLongStateOf(0L),
            railFocused = mutableStateOf(false),
            backHoldJob = mutableStateOf<Job?>(null),
            backLongFired = mutableStateOf(false),
            toggleNowPlayingFocus = { toggles++ },
        )
        // A short press is left to the normal back handling.
        assertFalse(handler(key(ACTION_DOWN, KEYCODE_BACK)))
        // 300 ms stays under the 600 ms hold, so the release is not consumed, and runCurrent shows
        // that no toggle ran.
        advanceTimeBy(300L)
        assertFalse(handler(key(ACTION_UP, KEYCODE_BACK)))
        runCurrent()
        assertEquals(0, toggles)

        // A hold past 600 ms toggles once, and its release is consumed.
        handler(key(ACTION_DOWN, KEYCODE_BACK))
        handler(key(ACTION_DOWN, KEYCODE_BACK)) // key repeat arms no second timer
        // 601 ms after the first press passes the 600 ms hold; exactly one toggle shows that the
        // repeated press armed no second timer.
        advanceTimeBy(601L)
        assertEquals(1, toggles)
        assertTrue(handler(key(ACTION_UP, KEYCODE_BACK)))
    }

    @Test
    fun contentKeepsFocusUntilNothingIsLeftTowardTheRail() {
        val moves = mutableListOf<FocusDirection>()
        var canMove = true
        // The fake records each direction asked for and answers with canMove, the result the
        // handler sees from moveFocus.
        val focusManager = object : FocusManager {
            override fun clearFocus(force: Boolean) = Unit
            override fun moveFocus(focusDirection: FocusDirection): Boolean {
                moves += focusDirection
                return canMove
            }
        }
        var railFocuses = 0
        val ltr = ContentFocusKeyHandler(true, focusManager) { railFocuses++ }
        assertTrue(ltr(key(ACTION_DOWN, KEYCODE_DPAD_LEFT)))
        assertEquals(0, railFocuses)
        // Once focus cannot move further left, the key is still consumed and the rail callback
        // runs instead.
        canMove = false
        assertTrue(ltr(key(ACTION_DOWN, KEYCODE_DPAD_LEFT)))
        assertEquals(1, railFocuses)
        // Key-up and the direction away from the rail are not handled; the recorded moves show
        // that the right press in left-to-right mode never reached moveFocus.
        assertFalse(ltr(key(ACTION_UP, KEYCODE_DPAD_LEFT)))
        assertFalse(ltr(key(ACTION_DOWN, KEYCODE_DPAD_RIGHT)))

        // Right-to-left content has the rail on its right.
        val rtl = ContentFocusKeyHandler(false, focusManager) { railFocuses++ }
        // canMove is still false, so the first right press already hands focus to the rail,
        // bringing railFocuses to 2.
        assertTrue(rtl(key(ACTION_DOWN, KEYCODE_DPAD_RIGHT)))
        assertEquals(2, railFocuses)
        assertEquals(listOf(FocusDirection.Left, FocusDirection.Left, FocusDirection.Right), moves)
    }
}
