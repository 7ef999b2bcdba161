/*
 * Checks MovePopupKeyHandler, which is built from whether a row is carried, that row's index and
 * the order state, and moves the carried row one place per up or down press.
 */
package tv.own.owntv.features.sports

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MovePopupKeyHandlerTest {
    /**
     * Only key-down events are built, since each case is a single press.
     */
    private fun down(code: Int) = KeyEvent(android.view.KeyEvent(ACTION_DOWN, code))

    @Test
    fun carriedRowMovesOnePlaceAndStopsAtTheEnds() {
        val order = mutableStateOf(listOf(4, 7, 9))
        // Index 1 holds 7; down swaps it with the 9 below, giving 4, 9, 7, and the key is
        // consumed.
        assertTrue(MovePopupKeyHandler(true, 1, order)(down(KEYCODE_DPAD_DOWN)))
        assertEquals(listOf(4, 9, 7), order.value)
        // Past the top the key is still consumed, and the order stays.
        assertTrue(MovePopupKeyHandler(true, 0, order)(down(KEYCODE_DPAD_UP)))
        assertEquals(listOf(4, 9, 7), order.value)
        // Nothing carried: the key passes on.
        assertFalse(MovePopupKeyHandler(false, 1, order)(down(KEYCODE_DPAD_UP)))
        assertEquals(listOf(4, 9, 7), order.value)
    }
}
