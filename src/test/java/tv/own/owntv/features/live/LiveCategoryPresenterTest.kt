/*
 * Checks how LiveCategoryPresenter turns rail items into labelled entries. Fixed keys take their
 * labels from the labels map. Folder names lose a country prefix shared by every folder, and
 * trailing tags such as HD are split off. Counts come from the map passed with each call.
 */
package tv.own.owntv.features.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.ui.components.OwnTVIcon

class LiveCategoryPresenterTest {
    /**
     * Labels for the fixed keys only; folders carry their own names.
     */
    private val labels = mapOf<LiveKey, String>(LiveKey.Favorites to "Favourites", LiveKey.All to "All channels")

    @Test
    fun providerTaggedFoldersAreCleanedAndGroupedByTheirSharedCountry() {
        val items = listOf(
            LiveRailItem(LiveKey.Favorites),
            LiveRailItem(LiveKey.Folder(1), "UK | News HD"),
            LiveRailItem(LiveKey.Folder(2), "[UK] Sports"),
        )
        // Only folder 1 has a count, 12; the other entries get null.
        val presentation = LiveCategoryPresenter().present(items, mapOf(LiveKey.Folder(1) to 12), labels)

        // Both folders carry UK, written two different ways, so the country moves up to the
        // presentation and is dropped from each label, while HD stays as a tag of News.
        assertEquals("UK", presentation.country)
        assertEquals(listOf("Favourites", "News", "Sports"), presentation.entries.map { it.label })
        assertEquals(listOf("HD"), presentation.entries[1].name?.tags)
        assertEquals(OwnTVIcon.FAVORITE, presentation.entries[0].icon)
        assertEquals(listOf(null, 12, null), presentation.entries.map { it.count })
    }

    @Test
    fun foldersOfSeveralCountriesKeepTheirCountryAndCountsFollowEachCall() {
        val presenter = LiveCategoryPresenter()
        val items = listOf(LiveRailItem(LiveKey.Folder(1), "UK: News"), LiveRailItem(LiveKey.Folder(2), "DE: Sport"))
        // With UK and DE there is no shared country, so country is null and each label keeps its
        // country, with the colon dropped.
        val first = presenter.present(items, emptyMap(), labels)
        assertNull(first.country)
        assertEquals(listOf("UK News", "DE Sport"), first.entries.map { it.label })
        // The same presenter given a new count map shows that map's count, 5, so counts are not
        // kept from the first call.
        assertEquals(5, presenter.present(items, mapOf(LiveKey.Folder(2) to 5), labels).entries[1].count)
    }
}
