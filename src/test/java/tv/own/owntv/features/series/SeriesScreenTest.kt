/*
 * Compose tests of SeriesScreen on a 1280x720 dp landscape screen, over an XTREAM source imported
 * from a ProviderStub server, with the metadata service URL pointed at a MetadataStub server.
 * start() creates and activates a profile, imports the source and keeps its id in sourceId for
 * tests that delete its stored episodes. show composes the screen and captures SeriesViewModel in
 * vm, so tests can save progress and read start positions through it. The tests cover the category
 * list and its search, fetching seasons on opening, the failure message and resuming an episode.
 * They also cover marking an episode watched, the episode order and looking up metadata under
 * another name.
 */
package tv.own.owntv.features.series

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.stubs.MetadataStub
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.ui.ComposeActivityRule
import tv.own.owntv.rearmUiDispatcher

/** The Series tab as the app composes it, over a source imported from the provider stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SeriesScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Both servers start while the test instance is built; stop() shuts them down.
     */
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val metadata = MetadataStub.start(Paths.get("../stubs/metadata/metadata.tsv"), 0)
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val db = koin.get<OwnTVDatabase>()
    private val player = koin.get<OwnTVPlayer>()
    private lateinit var vm: SeriesViewModel
    /**
     * Filled by start(), so tests can delete the stored episodes of this source.
     */
    private var sourceId = 0L
    /**
     * Counts onFullscreen calls, and the playing test expects exactly one.
     */
    private var fullscreen = 0

    @Before
    fun start() {
        rearmUiDispatcher()
        // runCatching ignores the error WorkManager.initialize raises when it is already
        // initialised.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        io {
            // Set before the import, so metadata lookups go to the MetadataStub server.
            settings.setMetadataServiceUrl(metadata.baseUrl())
            val profile = db.profileDao().insert(ProfileEntity(name = "Ann"))
            settings.setActiveProfileId(profile)
            val source = SourceEntity(
                name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0,
                username = "demo", password = "demo-pass", syncVod = false, syncLive = false, autoEpg = false,
            )
            // The !! fails setup if the import returns null.
            sourceId = koin.get<SourceImporter>().import(profile, source)!!
        }
    }

    @After
    fun stop() {
        // One test stops the provider itself, so runCatching keeps a second stop from failing
        // teardown.
        runCatching { provider.stop() }
        metadata.stop()
        // The database stays open: the view model may still be finishing what an opening started.
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun show() = compose.setContent {
        // Captured during composition, so tests reach the same view model instance the screen
        // uses.
        vm = koinViewModel()
        SeriesScreen(onFullscreen = { fullscreen++ }, onChildFocused = {})
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = until { shown(text) }

    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Matches a clickable node whose text sits on itself or on a child.
     */
    private fun clickable(text: String) = compose.onNode(hasClickAction() and (hasText(text) or hasAnyDescendant(hasText(text))))

    /**
     * Posters are found by content description, set to the title.
     */
    private fun poster(title: String) = compose.onNode(hasClickAction() and hasContentDescription(title))

    /**
     * Waiting for the episode Arrival confirms that the opened series has loaded its episodes.
     */
    private fun openTheValley() {
        show()
        until { compose.onAllNodes(hasContentDescription("The Valley")).fetchSemanticsNodes().isNotEmpty() }
        poster("The Valley").press()
        waitFor("Arrival")
    }

    @Test
    fun theCatalogueListsTheSeriesOfACategoryAndSearchNarrowsIt() {
        show()
        waitFor("Drama")
        clickable("Drama").press()
        // The search field's label includes the current category name.
        val search = text(R.string.content_search_in, "Drama")
        waitFor(search)
        until { compose.onAllNodes(hasContentDescription("The Valley")).fetchSemanticsNodes().isNotEmpty() }

        // The field opens for typing when its surface is clicked.
        compose.onAllNodes(hasClickAction() and hasAnyDescendant(hasText(search)))[0].press()
        compose.onNode(hasSetTextAction() and hasText(search)).performTextInput("harbour")
        // harbour matches nothing in this category, so the empty message shows and no poster for
        // The Valley remains.
        waitFor(text(R.string.series_catalog_empty))
        assertTrue(compose.onAllNodes(hasContentDescription("The Valley")).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasSetTextAction() and hasText("harbour")).performTextReplacement("valley")
        until { compose.onAllNodes(hasContentDescription("The Valley")).fetchSemanticsNodes().isNotEmpty() }
        // Search ends the edit and hides the keyboard.
        compose.onNode(hasSetTextAction() and hasText("valley")).performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun openingASeriesAsksTheProviderForItsSeasonsAndEpisodes() {
        // Only the provider's series info, asked on opening, can bring the episodes back.
        io { db.catalogDao().deleteEpisodesForSource(sourceId) }
        openTheValley()
        waitFor("Harvest")
        // A season 2 selector exists, but its episode Winter shows only after that season is
        // picked.
        assertTrue(shown(text(R.string.content_season, 2)))
        assertTrue(!shown("Winter"))
        clickable(text(R.string.content_season, 2)).press()
        waitFor("Winter")
        // Picking season 2 hides the season 1 episode Arrival, so only one season's episodes are
        // listed at a time.
        assertTrue(!shown("Arrival"))
    }

    @Test
    fun withoutAnAnswerFromTheProviderTheSeriesSaysSo() {
        io { db.catalogDao().deleteEpisodesForSource(sourceId) }
        // With the stored episodes gone and the server stopped, opening the series has no source
        // for its episodes and must show the failure text.
        provider.stop()
        show()
        until { compose.onAllNodes(hasContentDescription("The Valley")).fetchSemanticsNodes().isNotEmpty() }
        poster("The Valley").press()
        waitFor(text(R.string.series_episodes_failed))
    }

    @Test
    fun anEpisodePlaysAndLaterOffersToResume() {
        openTheValley()
        poster("Arrival").press()
        until { player.current.value != null }
        val item = player.current.value!!
        // The stream URL is built from the server's base URL, the source's credentials and the
        // episode id 401.
        assertEquals("${provider.baseUrl()}/series/demo/demo-pass/401.mp4", item.url)
        assertEquals(MediaType.SERIES, item.type)
        until { fullscreen == 1 }

        // The player reports 10 of 40 minutes when playback stops.
        vm.saveEpisodeProgress(item.itemId, 600_000, 2_400_000)
        // The offer joins three parts with " · ": the continue label, season 1 episode 1, and the
        // time left, 2400000 − 600000 = 1800000 ms, shown as 30 min.
        val offer = listOf(text(R.string.series_continue), text(R.string.content_season_episode, 1, 1), text(R.string.home_time_left, "30 min"))
            .joinToString(" · ")
        waitFor(offer)
        // Playback stops before the offer is pressed, and the wait below looks for the same
        // episode id in current.
        player.stop()
        clickable(offer).press()
        until { player.current.value?.itemId == item.itemId }
        val episode = io { db.seriesDao().episode(item.itemId)!! }
        // Starting the episode again resumes from the 600000 ms saved above.
        assertEquals(600_000L, io { vm.episodeStartPosition(episode) })
    }

    @Test
    fun markingWatchedAndTheEpisodeOrderChangeTheList() {
        openTheValley()
        val watched = text(R.string.content_episode_watched)
        assertTrue(!shown(watched))
        // The long-press menu toggles the episode between watched and unwatched; the watched label
        // appears and disappears with it.
        poster("Arrival").performSemanticsAction(SemanticsActions.OnLongClick)
        clickable(text(R.string.content_mark_watched)).press()
        waitFor(watched)
        poster("Arrival").performSemanticsAction(SemanticsActions.OnLongClick)
        clickable(text(R.string.content_mark_unwatched)).press()
        until { !shown(watched) }

        // Compares the left edges of two posters to read their order in the row.
        fun left(title: String) = poster(title).getUnclippedBoundsInRoot().left
        // By default Arrival is placed left of Harvest.
        assertTrue(left("Arrival") < left("Harvest"))
        clickable(text(R.string.content_oldest_first)).press()
        clickable(text(R.string.content_newest_first)).press()
        // After pressing the two order buttons, Harvest is placed left of Arrival.
        until { left("Harvest") < left("Arrival") }
    }

    @Test
    fun theMetadataNameRefetchedFillsTheDetails() {
        openTheValley()
        // Under its provider name the metadata service knows no such series.
        clickable(text(R.string.series_action_options)).press()
        waitFor(text(R.string.content_set_tmdb_name))
        clickable(text(R.string.content_set_tmdb_name)).press()
        // The name field starts with the provider's title, which is replaced by the name the
        // metadata service knows.
        compose.onNode(hasSetTextAction() and hasText("The Valley")).performTextReplacement("Green Valley")
        clickable(text(R.string.components_tmdb_search)).press()
        // The details show the genres fetched under the new name.
        until { compose.onAllNodes(hasText("Drama, Family", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        clickable(text(R.string.series_action_options)).press()
        clickable(text(R.string.content_series_details)).press()
        // The details dialog lists the cast with their roles from the metadata service.
        waitFor("Ana Ruiz (Mara Holt), Tom Berg (Elias Holt)")
    }
}
