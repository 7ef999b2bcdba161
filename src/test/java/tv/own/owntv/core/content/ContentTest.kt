/*
 * Checks small content rules: episode titles stripped of the series name and numbering, air dates
 * built from two inputs, and the episode sort order.
 */
package tv.own.owntv.core.content

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tv.own.owntv.core.database.entity.EpisodeEntity

class ContentTest {
    @Test
    fun episodeTitlesDropTheSeriesNameAndNumbering() {
        assertEquals("Arrival", EpisodeTitles.clean("The Valley - S01E01 - Arrival", "The Valley"))
        assertEquals("Harvest", EpisodeTitles.clean("Episode 2: Harvest", "The Valley"))
        // Once the series name and the numbering are removed, nothing is left, so the result is
        // null.
        assertNull(EpisodeTitles.clean("The Valley S01E03", "The Valley"))
    }

    @Test
    fun airDatePrefersTheProviderAndEpisodesSortBySeasonThenNumber() {
        assertEquals(LocalDate.of(2024, 3, 1), AirDate.of(null, "2024-03-01"))
        assertNull(AirDate.of(0, "soon"))
        val eps = listOf(EpisodeEntity(3, 1, 2, 1, ""), EpisodeEntity(1, 1, 1, 2, ""), EpisodeEntity(2, 1, 1, 1, ""))
        // The expected ids 2, 1, 3 come from ordering by season first, then by episode number
        // within the season.
        assertEquals(listOf(2L, 1L, 3L), eps.sortedWith(EpisodeOrder.episodes).map { it.id })
    }
}
