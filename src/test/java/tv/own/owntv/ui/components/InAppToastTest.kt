/*
 * Compose test of InAppToastState timing with a hand-driven clock: a message must last through its
 * duration, and a second show must restart the countdown.
 */
package tv.own.owntv.ui.components

import androidx.compose.ui.test.junit4.v2.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(RobolectricTestRunner::class)
class InAppToastTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    @Test
    fun toastKeepsItsMessageUntilItsDurationEnds() {
        val toast = InAppToastState()
        // With autoAdvance off, waitForIdle no longer moves the clock, so only advanceTimeBy makes
        // the toast's time pass.
        compose.mainClock.autoAdvance = false
        compose.setContent { InAppToast(toast) }

        toast.show("Saved", durationMs = 2_000L)
        // waitForIdle lets the show reach composition without moving the clock.
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(1_500L)
        assertEquals("Saved", toast.message)

        // A second show replaces the message and starts the default 3 s again.
        toast.show("Saved again")
        compose.waitForIdle()
        // 1.5 s plus 2.5 s is 4 s after the first show, past its 2 s. The message still showing
        // proves the first countdown was dropped, and 1 s more ends the new 3 s.
        compose.mainClock.advanceTimeBy(2_500L)
        assertEquals("Saved again", toast.message)
        compose.mainClock.advanceTimeBy(1_000L)
        assertNull(toast.message)
    }
}
