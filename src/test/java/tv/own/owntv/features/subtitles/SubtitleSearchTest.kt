/*
 * Runs the subtitle search screen against a subtitle stub service. A film is playing, the screen
 * searches for it, and a picked result is downloaded, handed on and linked to the movie.
 * SubtitleService is replaced in Koin by one whose hand-off callback records each file, so the
 * test can read what is handed on. The service URL and account are written before the screen
 * composes.
 */
package tv.own.owntv.features.subtitles

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.annotation.Config
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem
import tv.own.owntv.stubs.SubtitleStub
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class SubtitleSearchTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val service = SubtitleStub.start(Paths.get("../stubs/subtitles/subtitles.tsv"), 0)

    @After
    fun stop() = service.stop()

    @Test
    fun aSearchForWhatPlaysFindsASubtitleAndLoadsTheDownloadedFile() {
        // The files handed to the subtitle controller, in place of its body that the player brings.
        val handed = mutableListOf<File>()
        koin.loadModules(listOf(module {
            // allowOverride lets this single replace the SubtitleService already defined, so later
            // lookups return the recording one.
            single { SubtitleService(context, get(), get<OwnTVDatabase>().subtitleDao(), get()) { handed += it } }
        }), allowOverride = true)
        runBlocking {
            settings.setSubtitleServiceUrl(service.baseUrl())
            settings.setSubtitleAccount("demo", "subs-pass")
        }
        // The search works from this playing item: a movie with id 7 titled The Long Road.
        koin.get<OwnTVPlayer>().play(PlayItem("http://provider.invalid/movie/7.mp4", MediaType.MOVIE, 7, "The Long Road"))
        var dismissed = false
        compose.setContent { SubtitleSearchScreen(onDismiss = { dismissed = true }) }
        // Waits up to 10 seconds for the English result to be listed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("the.long.road.en.srt").fetchSemanticsNodes().isNotEmpty() }
        // Only the chosen language is offered.
        assertEquals(0, compose.onAllNodesWithText("the.long.road.de.srt").fetchSemanticsNodes().size)
        compose.onNode(hasClickAction() and hasText("the.long.road.en.srt")).performSemanticsAction(SemanticsActions.OnClick)
        // Picking a result must download it, hand the file on and close the screen through
        // onDismiss.
        compose.waitUntil(10_000) { dismissed }
        // single fails unless exactly one file was handed on.
        val file = handed.single()
        assertTrue(file.exists())
        assertEquals("1\n00:00:01,000 --> 00:00:04,000\nThe road starts here.\n\n2\n00:00:05,000 --> 00:00:08,000\nAnd it is long.\n", file.readText())
        val linked = runBlocking { koin.get<SubtitleService>().linked(MediaType.MOVIE, 7) }
        // The download is also linked to movie 7 and labelled with the upper-case language code
        // and the file name.
        assertEquals(listOf("EN · the.long.road.en.srt"), linked.map { it.label })
    }
}
