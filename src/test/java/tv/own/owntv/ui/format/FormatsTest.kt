/*
 * Robolectric checks, under an en-US configuration, that integer formatting follows the default
 * locale, and that the remembered date and time formatters follow the locale and the system
 * 12/24-hour setting.
 */
package tv.own.owntv.ui.format

import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import tv.own.owntv.ui.ComposeActivityRule
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-rUS")
class FormatsTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    @Test
    fun integersGroupOnlyWhenAsked() {
        // Locale.setDefault changes JVM-wide state, so the original is restored in finally even
        // when an assertion fails.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.US)
            assertEquals("12,345", localizedInteger(12345, groupThousands = true))
            assertEquals("2024", localizedInteger(2024, false))
            Locale.setDefault(Locale.GERMANY)
            // The German locale groups with a dot, so grouping follows the default locale rather
            // than a fixed comma.
            assertEquals("12.345", localizedInteger(12345, true))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun datesAndTimesFollowLocaleAndClockSetting() {
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        // Sets Robolectric's TIME_12_24 setting to 24, so 21:05 is expected even though the en-US
        // locale would normally use a 12-hour clock.
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24")
        val ms = LocalDateTime.of(2024, 3, 5, 21, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        var date = ""
        var time = ""
        // The formatters are remembered composables, so they are called inside setContent and
        // their results copied out for the assertions.
        compose.setContent {
            date = rememberAirDateFormatter()(LocalDate.of(2024, 3, 5))
            time = rememberSystemTimeFormatter()(ms)
        }
        compose.waitForIdle()
        assertEquals("Mar 5, 2024", date)
        assertEquals("21:05", time)
    }
}
