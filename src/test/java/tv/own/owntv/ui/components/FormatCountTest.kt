/*
 * Plain JUnit checks of formatCount and playbackPosition. Counts keep one truncated decimal, so
 * 1_999 gives 1.9k and 999_999 gives 999k, not 1M. Positions add an hour field only from 3_600_000
 * ms.
 */
package tv.own.owntv.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatCountTest {
    @Test
    fun countsShortenToOneDecimalRoundingDown() {
        assertEquals(listOf("0", "999", "1k", "1.2k", "1.9k", "12k", "999k", "1M", "2.5M", "12M"),
            listOf(0, 999, 1_000, 1_234, 1_999, 12_345, 999_999, 1_000_000, 2_549_000, 12_000_000).map(::formatCount))
    }

    @Test
    fun positionsShowHoursOnlyFromOneHour() {
        assertEquals(listOf("0:00", "1:05", "59:59", "1:02:03"),
            listOf(0L, 65_000L, 3_599_999L, 3_723_000L).map(::playbackPosition))
    }
}
