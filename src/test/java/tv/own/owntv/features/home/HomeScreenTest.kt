/*
 * Launches the app's main activity over data imported from local provider and metadata stubs, and
 * finds Home's rows and posters through content descriptions. Before each test, WorkManager is
 * initialised and the metadata URL is pointed at the stub. Update checks are turned off, and a
 * profile and an imported Xtream source are created, with the profile made active last. Tests seed
 * progress and history straight into the database, launch the activity and wait on semantics. They
 * then press nodes and read the shared player's current item, URL and position. Both stubs are
 * stopped after each test.
 */
package tv.own.owntv.features.home

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import org.koin.androidx.viewmodel.ext.android.getViewModel
import tv.own.owntv.MainActivity
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.stubs.MetadataStub
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.ui.theme.StageColors

/** Home as the app shows it in the shell, over a source imported from the provider stand-in and the metadata stand-in's trending list. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land")
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The fixture path is resolved against the working directory the tests run in.
     */
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val metadata = MetadataStub.start(Paths.get("../stubs/metadata/metadata.tsv"), 0)
    private val koin = GlobalContext.get()
    private val db = koin.get<OwnTVDatabase>()
    private val player = koin.get<OwnTVPlayer>()
    private var sourceId = 0L
    private var profileId = 0L
    /**
     * Stays null until showHome launches the activity, so stop() closes it only when a test
     * launched it.
     */
    private var app: ActivityScenario<MainActivity>? = null

    @Before
    fun importSource() {
        // runCatching keeps setup going when WorkManager is already initialised in this process,
        // where initialize throws.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        sourceId = io {
            val settings = koin.get<SettingsRepository>()
            settings.setMetadataServiceUrl(metadata.baseUrl())
            settings.setUpdateCheckOnStart(false)
            val profile = db.profileDao().insert(ProfileEntity(name = "Ann")).also { profileId = it }
            // The !! fails setup right here if the import returns no id.
            val id = koin.get<SourceImporter>().import(profile, SourceEntity(name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0, username = "demo", password = "demo-pass"))!!
            // The profile becomes active once its playlist is in (as after the wizard), so the
            // guide registration that follows the active profile doesn't race the import's.
            settings.setActiveProfileId(profile)
            id
        }
    }

    @After
    fun stop() {
        app?.close()
        // The app's database stays open: a play's history write may still be running.
        provider.stop()
        metadata.stop()
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    /**
     * single fails unless exactly one movie of the source has that name.
     */
    private fun film(name: String): MovieEntity = io { db.catalogDao().movies(sourceId) }.single { it.name == name }

    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Allows up to 20 seconds and settles compose before each check.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * Matches a poster by its content description, but only inside the node described by the row's
     * heading string, so the same title in another row is not picked.
     */
    private fun inRow(row: Int, title: String) = hasContentDescription(title) and hasAnyAncestor(hasContentDescription(context.getString(row)))

    private fun inTrending(title: String) = inRow(R.string.home_row_now_trending, title)

    private fun trending(title: String) = compose.onNode(inTrending(title))

    /**
     * A check that doesn't throw, unlike onNode, so it can be used inside until and negated.
     */
    private fun trends(title: String) = compose.onAllNodes(inTrending(title)).fetchSemanticsNodes().isNotEmpty()

    /** The app, which opens on Home. */
    private fun showHome() {
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun aHalfWatchedFilmResumesAtItsPosition() {
        val film = film("The Long Road")
        io {
            // The film is at 5,000 of 10,000 ms, leaving 5,000 ms, which Home is expected to show
            // as home_time_left with "1 min". A history entry stamped now goes with it.
            db.movieDao().saveProgress(PlaybackProgressEntity(profileId, MediaType.MOVIE, film.id, 5_000, 10_000))
            db.historyDao().record(WatchHistoryEntity(profileId, MediaType.MOVIE, film.id, System.currentTimeMillis()))
        }
        showHome()
        until { shown(context.getString(R.string.home_time_left, "1 min")) }
        compose.onNodeWithText(context.getString(R.string.home_resume)).press()
        until { player.current.value?.itemId == film.id }
        assertEquals(film.streamUrl, player.current.value!!.url)
        // The position is checked against a range rather than exactly 5,000, since playback may
        // move past the restored point before it is read.
        assertTrue(player.positionMs() in 5_000L..10_000L)
    }

    @Test
    fun anEpisodeLeftHalfwayResumesFromItsRowAndAFilmSeenToTheEndIsNotOffered() {
        val film = film("The Long Road")
        val series = io { db.catalogDao().series(sourceId) }.single()
        val episode = io { db.catalogDao().episodes(series.id) }.single { it.seasonNumber == 1 && it.episodeNumber == 2 }
        io {
            // The film is at 9,800 of 10,000 ms and must not be offered. The episode, at 4,000 of
            // 10,000, is recorded later (2,000 against 1,000) and carries its series id.
            db.movieDao().saveProgress(PlaybackProgressEntity(profileId, MediaType.MOVIE, film.id, 9_800, 10_000))
            db.historyDao().record(WatchHistoryEntity(profileId, MediaType.MOVIE, film.id, 1_000))
            db.seriesDao().saveProgress(PlaybackProgressEntity(profileId, MediaType.SERIES, episode.id, 4_000, 10_000))
            db.historyDao().record(WatchHistoryEntity(profileId, MediaType.SERIES, episode.id, 2_000, series.id))
        }
        showHome()
        until { shown(context.getString(R.string.home_row_continue_episodes)) }
        assertFalse(shown(context.getString(R.string.home_row_continue_movies)))
        // The view model is read from the running activity so the chosen continue target can be
        // compared whole: kind, series, episode and the 4,000 ms position.
        app!!.onActivity {
            val home = it.getViewModel<HomeViewModel>()
            assertEquals(ContinueTarget(ContinueKind.EPISODE, seriesId = series.id, episodeId = episode.id, positionMs = 4_000), home.continueTarget.value)
        }
        // The continue-episodes row shows the series name, and pressing it starts the episode.
        compose.onNode(inRow(R.string.home_row_continue_episodes, series.name)).press()
        until { player.current.value?.itemId == episode.id }
        assertEquals(episode.streamUrl, player.current.value!!.url)
        assertTrue(player.positionMs() in 4_000L..10_000L)
    }

    @Test
    fun aTrendingFilmInTheCatalogueOpensAndOneNoLongerThereShowsTheToast() {
        val film = film("The Long Road")
        showHome()
        // Each trending title is named under its poster.
        until { trends("Night Harbour") && shown("Night Harbour") }
        // Distant Stars trends too, but no playlist has it.
        assertTrue(!trends("Distant Stars"))
        trending("The Long Road").assertExistsAndPress()
        until { player.current.value?.itemId == film.id }
        assertEquals(film.streamUrl, player.current.value!!.url)
        // A playlist refresh leaves the films out; the trending row still shows them until it is asked again.
        io { db.catalogDao().deleteMovies(sourceId) }
        // Pressing a title the catalogue no longer has brings up the home_trending_unavailable
        // text, and then the poster leaves the row.
        trending("Night Harbour").assertExistsAndPress()
        until { shown(context.getString(R.string.home_trending_unavailable)) }
        until { !trends("Night Harbour") }
    }

    @Test
    fun aHeadingWithNoColourOfItsOwnIsDrawnInTheStageTextColour() {
        showHome()
        // The newest-movies heading serves as a heading that sets no colour of its own.
        val heading = context.getString(R.string.home_row_newest_movies)
        until { shown(heading) }
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult adds the text's layout to the list. Its input style holds the colour
        // the text was laid out with, and single() also checks that there is exactly one layout.
        compose.onNodeWithText(heading).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(StageColors.text, layouts.single().layoutInput.style.color)
    }

    /**
     * assertExists fails at once when the node is missing, instead of the press failing later.
     */
    private fun SemanticsNodeInteraction.assertExistsAndPress() = assertExists().press()
}
