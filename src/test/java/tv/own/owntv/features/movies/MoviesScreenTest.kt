package tv.own.owntv.features.movies

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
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
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.ui.ComposeActivityRule

/** The Movies tab as the app composes it, over a source imported from the provider stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MoviesScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val koin = GlobalContext.get()
    private val db = koin.get<OwnTVDatabase>()

    @After
    fun stop() {
        provider.stop()
        db.close()
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    @Test
    fun aCategoryListsItsFilmsAndOneOfThemPlays() {
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        val sourceId = io {
            val id = koin.get<SourceImporter>().import(1, SourceEntity(name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0, username = "demo", password = "demo-pass"))!!
            koin.get<SettingsRepository>().setActiveProfileId(1)
            id
        }
        val film = io { db.catalogDao().movies(sourceId) }.single { it.name == "Night Harbour" }
        var fullscreen = false
        compose.setContent { MoviesScreen(onFullscreen = { fullscreen = true }, onChildFocused = {}) }
        until { compose.onAllNodesWithText("Films").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Films").onFirst().press()
        until { compose.onAllNodesWithContentDescription("The Long Road").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Night Harbour").assertExists()
        compose.onNodeWithContentDescription("Night Harbour").press()
        val player = koin.get<OwnTVPlayer>()
        until { player.current.value?.itemId == film.id }
        assertEquals(film.streamUrl, player.current.value!!.url)
        assertEquals(0L, player.positionMs())
        until { fullscreen }
        assertTrue(io { db.historyDao().exists(1, tv.own.owntv.core.model.MediaType.MOVIE, film.id) })
    }
}
