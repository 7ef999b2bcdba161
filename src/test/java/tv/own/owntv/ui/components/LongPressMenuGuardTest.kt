/*
 * Compose test that longPressMenuGuard, wrapped around a focused clickable box, swallows the
 * release of an OK key held long enough to repeat, yet lets a fresh OK press click.
 */
package tv.own.owntv.ui.components

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(RobolectricTestRunner::class)
class LongPressMenuGuardTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    /**
     * Wraps a native DPAD_CENTER event with zero times; a nonzero repeat marks it as a repeat of a
     * held key.
     */
    private fun ok(action: Int, repeat: Int = 0) =
        KeyEvent(NativeKeyEvent(0L, 0L, action, NativeKeyEvent.KEYCODE_DPAD_CENTER, repeat))

    @Test
    fun heldOkThatOpenedTheMenuDoesNotClickButAFreshPressDoes() {
        var clicks = 0
        compose.setContent {
            val item = remember { FocusRequester() }
            Box(Modifier.longPressMenuGuard()) {
                Box(Modifier.size(40.dp).focusRequester(item).clickable { clicks++ })
            }
            // Focuses the inner box after the first composition, since key presses go to the
            // focused node and that is how the clickable box receives OK.
            LaunchedEffect(Unit) { item.requestFocus() }
        }

        // The long press goes on repeating into the menu, then ends.
        compose.onRoot().performKeyPress(ok(NativeKeyEvent.ACTION_DOWN, repeat = 12))
        compose.onRoot().performKeyPress(ok(NativeKeyEvent.ACTION_UP))
        compose.runOnIdle { assertEquals(0, clicks) }

        // Repeat is 0 here, so this press is new and must click exactly once.
        compose.onRoot().performKeyPress(ok(NativeKeyEvent.ACTION_DOWN))
        compose.onRoot().performKeyPress(ok(NativeKeyEvent.ACTION_UP))
        compose.runOnIdle { assertEquals(1, clicks) }
    }
}
