package tv.own.owntv.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppToastTest {
    private val compose = createComposeRule()

    // The compose rule starts a bare ComponentActivity, which the app manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun toastKeepsItsMessageUntilItsDurationEnds() {
        val toast = InAppToastState()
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
        compose.mainClock.advanceTimeBy(2_500L)
        assertEquals("Saved again", toast.message)
        compose.mainClock.advanceTimeBy(1_000L)
        assertNull(toast.message)
    }
}
