/*
 * Checks which D-pad key events the live list's two key handlers report as consumed. The focus
 * jumps they launch are never run. RowFocusKeyHandler is built for one position among three
 * visible rows. RoundRobinKeyHandler acts for the search field, with an editing flag and one focus
 * requester per row. Each handler is called with a wrapped platform key event, and its Boolean
 * result is checked.
 */
package tv.own.owntv.features.live

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListKeyHandlersTest {
    // The jumps are launched but never run: only the consume decisions are checked here.
    private val scope = CoroutineScope(StandardTestDispatcher())
    /**
     * Three visible item ids, so positions 0 and 2 are the ends of the list.
     */
    private val visible = listOf(10, 11, 12)

    /**
     * Wraps a platform KeyEvent in Compose's KeyEvent, the type the handlers take.
     */
    private fun key(action: Int, code: Int) = KeyEvent(android.view.KeyEvent(action, code))

    @Test
    fun rowsHandBackToSearchOnlyPastTheEnds() {
        fun row(pos: Int, roundRobin: Boolean = true) =
            RowFocusKeyHandler(roundRobin, pos, visible, scope, LazyListState(), FocusRequester())
        // Up on the first row and down on the last row are consumed, and that is where focus goes
        // back to search.
        assertTrue(row(0)(key(ACTION_DOWN, KEYCODE_DPAD_UP)))
        assertTrue(row(2)(key(ACTION_DOWN, KEYCODE_DPAD_DOWN)))
        // Moves within the list are not consumed, so the event carries on to normal focus
        // handling.
        assertFalse(row(1)(key(ACTION_DOWN, KEYCODE_DPAD_UP)))
        assertFalse(row(0)(key(ACTION_DOWN, KEYCODE_DPAD_DOWN)))
        // Key-up of the same key on the same row is not consumed.
        assertFalse(row(0)(key(ACTION_UP, KEYCODE_DPAD_UP)))
        // With round robin off, even the first row lets Up through.
        assertFalse(row(0, roundRobin = false)(key(ACTION_DOWN, KEYCODE_DPAD_UP)))
    }

    @Test
    fun searchFieldJumpsToTheRowsUnlessEditing() {
        val editing = mutableStateOf(false)
        val rows = visible.map { FocusRequester() }
        val handler = RoundRobinKeyHandler(true, visible, scope, editing, LazyListState(), rows)
        // With editing off, the search field consumes both Up and Down to jump into the rows.
        assertTrue(handler(key(ACTION_DOWN, KEYCODE_DPAD_UP)))
        assertTrue(handler(key(ACTION_DOWN, KEYCODE_DPAD_DOWN)))
        assertFalse(handler(key(ACTION_UP, KEYCODE_DPAD_DOWN)))
        // While the field is being edited, it leaves Down unconsumed.
        editing.value = true
        assertFalse(handler(key(ACTION_DOWN, KEYCODE_DPAD_DOWN)))
        // With round robin off, the field leaves the key unconsumed.
        assertFalse(RoundRobinKeyHandler(false, visible, scope, mutableStateOf(false), LazyListState(), rows)(key(ACTION_DOWN, KEYCODE_DPAD_DOWN)))
    }
}
