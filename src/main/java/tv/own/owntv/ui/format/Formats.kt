/*
 * Numbers, dates and times shown to the user, in the device's locale and clock setting.
 */
package tv.own.owntv.ui.format

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * [value] in the locale's digits; with [groupThousands] the locale's grouping separators are
 * added (12,345), without them years and episode numbers stay plain (2024).
 */
fun localizedInteger(value: Int, groupThousands: Boolean): String =
    NumberFormat.getIntegerInstance(Locale.getDefault())
        .apply { isGroupingUsed = groupThousands }
        .format(value)

/**
 * A formatter for episode air dates in the locale's medium date style ("Mar 5, 2024").
 */
@Composable
fun rememberAirDateFormatter(): (LocalDate) -> String {
    val locale = LocalConfiguration.current.locales[0]
    return remember(locale) {
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
        val format: (LocalDate) -> String = { date -> formatter.format(date) }
        format
    }
}

/**
 * A formatter for wall-clock times given in epoch milliseconds, following the system's 12/24-hour
 * setting and time zone ("21:05" or "9:05 PM").
 */
@Composable
fun rememberSystemTimeFormatter(): (Long) -> String {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    return remember(locale, is24Hour) {
        val pattern = DateFormat.getBestDateTimePattern(locale, if (is24Hour) "Hm" else "hm")
        val formatter = DateTimeFormatter.ofPattern(pattern, locale)
        val format: (Long) -> String = { ms ->
            formatter.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
        }
        format
    }
}
