package tv.own.owntv.ui.components

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppToastTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun toastShowsItsMessageUntilItsDurationEnds() {
        val toast = InAppToastState()
        compose.mainClock.autoAdvance = false
        compose.setContent { InAppToast(toast) }

        toast.show("Saved", durationMs = 2_000L)
        compose.mainClock.advanceTimeBy(1_500L)
        compose.onNodeWithText("Saved").assertExists()

        // A second show replaces the message and starts its time again.
        toast.show("Saved again")
        compose.mainClock.advanceTimeBy(2_500L)
        compose.onNodeWithText("Saved again").assertExists()
        compose.mainClock.advanceTimeBy(1_000L)
        compose.onNodeWithText("Saved again").assertDoesNotExist()
    }
}
