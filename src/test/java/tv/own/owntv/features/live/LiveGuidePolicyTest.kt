/*
 * Tests the pure helpers behind the live guide and list. They decide whether a programme is on at
 * a given moment, which row holds the playing channel, and how an index wraps when stepping
 * through rows, with and without a search slot before the first row.
 */
package tv.own.owntv.features.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tv.own.owntv.core.parser.XtEpgEntry

class LiveGuidePolicyTest {
    @Test
    fun currentProgrammeOnlyInsideItsWindow() {
        val news = XtEpgEntry("News", startMs = 1_000, stopMs = 2_000)
        // The window includes its start and excludes its stop: 1,000 is inside and 2,000 is
        // outside.
        assertEquals(news, currentLiveProgramme(news, 1_000))
        assertNull(currentLiveProgramme(news, 2_000))
        assertNull(currentLiveProgramme(null, 1_500))
    }

    @Test
    fun playingRowIndexFindsThePlayingChannel() {
        // With nothing playing, the first row is chosen. An id not in the list, or an empty list,
        // gives null.
        assertEquals(0, playingRowIndex(listOf(7L, 8L), null))
        assertEquals(1, playingRowIndex(listOf(7L, 8L), 8L))
        assertNull(playingRowIndex(listOf(7L, 8L), 9L))
        assertNull(playingRowIndex(emptyList(), null))
    }

    @Test
    fun roundRobinWrapsBothWays() {
        // Stepping +1 from the last of 3 wraps to 0, stepping -1 from 0 wraps to 2, and a list of
        // 0 rows has no index.
        assertEquals(0, roundRobinIndex(2, 1, 3))
        assertEquals(2, roundRobinIndex(0, -1, 3))
        assertNull(roundRobinIndex(0, 1, 0))
        // Here -1 stands for the search slot: stepping past the last row lands on it, and from it
        // +1 goes to row 0 and -1 to row 2.
        assertEquals(-1, searchableRoundRobinIndex(2, 1, 3))
        assertEquals(0, searchableRoundRobinIndex(-1, 1, 3))
        assertEquals(2, searchableRoundRobinIndex(-1, -1, 3))
    }
}
