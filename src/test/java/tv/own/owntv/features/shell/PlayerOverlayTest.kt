/*
 * Drives the whole app from MainActivity to check the fullscreen player overlay: number tuning,
 * the timeshift jump, local subtitle loading, the mini player and audio-only mode. Each test
 * instance starts a provider stub server and, in its constructor, imports that server as an Xtream
 * source for a new profile. The server is stopped after the test. Every test body runs inside
 * start, which launches the activity and waits for the rail. It then reaches the overlay through
 * playChannel or overlay and acts with semantics clicks and key presses. Each step waits through
 * until, so a label that never shows fails by timeout rather than at once.
 */
package tv.own.owntv.features.shell

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import tv.own.owntv.MainActivity
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.rearmUiDispatcher

/** The shell's player overlay, mini player and audio bar, as MainActivity shows them over the provider stand-in. */
@RunWith(AndroidJUnit4::class)
class PlayerOverlayTest {
    /**
     * The rule launches no activity itself; start launches MainActivity through ActivityScenario,
     * and the rule then works with that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Koin must already be started by the application before this class is constructed, or every
     * lookup below fails.
     */
    private val koin = GlobalContext.get()
    private val player = koin.get<OwnTVPlayer>()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own provider server,
     * and stop shuts it down again.
     */
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)

    init {
        // WorkManager.initialize throws when WorkManager is already initialized in the process, so
        // the call is wrapped for the second and later test instances.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        // This blocks until the import and settings are written, so the source exists and the
        // profile is active before start launches the activity.
        io {
            val settings = koin.get<SettingsRepository>()
            val profile = koin.get<OwnTVDatabase>().profileDao().insert(ProfileEntity(name = "Ann"))
            val source = SourceEntity(
                name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0,
                username = "demo", password = "demo-pass",
            )
            // The !! makes construction fail if the import returns null, so a failed import stops
            // the test before any UI is launched.
            koin.get<SourceImporter>().import(profile, source)!!
            settings.setActiveProfileId(profile)
            // With the on-start update check off, launching MainActivity begins no update check.
            settings.setUpdateCheckOnStart(false)
        }
    }

    @After
    fun stop() = provider.stop()

    @Test
    fun digitsTuneTheirChannelAndAnUnknownNumberSaysSo() = start {
        val overlay = playChannel("World Report")
        // Digits go to the focused overlay: 9, 9 and OK ask for channel 99, which the provider
        // data lacks, so the no-channel message formatted with 99 must appear; 3 and OK must then
        // tune Football Live.
        overlay.performKeyInput { pressKey(Key.Nine); pressKey(Key.Nine); pressKey(Key.DirectionCenter) }
        waitFor(R.string.overlay_no_channel, 99)
        overlay.performKeyInput { pressKey(Key.Three); pressKey(Key.DirectionCenter) }
        until { player.current.value?.title == "Football Live" }
    }

    @Test
    fun jumpingBackTimeshiftsTheChannelAndGoToLiveReturns() = start {
        // Down moves from the overlay to its actions; choosing a 15 minute jump must switch the
        // stream URL to a timeshift one and show 15 behind live.
        playChannel("Football Live").performKeyInput { pressKey(Key.DirectionDown) }
        click(text(R.string.live_jump_title))
        click(text(R.string.live_jump_minutes, 15))
        until { player.current.value?.url?.contains("/timeshift/") == true }
        waitFor(R.string.overlay_behind_live, 15)
        click(text(R.string.overlay_go_to_live))
        until { player.current.value?.url?.contains("/live/") == true }
    }

    @Test
    fun aSubtitleFileFromTheLocalListLoadsOverAFilm() = start {
        // The SRT file is written before the film is opened, so the local list already holds it;
        // mkdirs covers a directory that does not exist yet.
        File(localSubtitleDir(context).apply { mkdirs() }, "road.srt")
            .writeText("1\n00:00:01,000 --> 00:00:03,000\nThe road begins.\n")
        click(text(R.string.shell_nav_movies))
        until { compose.onAllNodesWithText("Films").fetchSemanticsNodes().isNotEmpty() }
        // The first Films node is clicked because the label can appear more than once; the film
        // itself is then found by its content description, not by text.
        compose.onAllNodesWithText("Films").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        until { compose.onAllNodes(hasContentDescription("The Long Road")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("The Long Road")).performSemanticsAction(SemanticsActions.OnClick)
        overlay("The Long Road").performKeyInput { pressKey(Key.DirectionDown) }
        click(text(R.string.overlay_subtitle_file))
        click("road.srt")
        until { koin.get<SubtitleController>().active.value?.name == "road.srt" }
    }

    @Test
    fun theMiniPlayerDocksAndOkExpandsIt() = start {
        playChannel("World Report").performKeyInput { pressKey(Key.DirectionDown) }
        click(text(R.string.overlay_mini_player))
        // Choosing mini player must show the mini size label formatted with 30, and the
        // now-playing label must disappear with the fullscreen overlay.
        waitFor(R.string.overlay_mini_size, 30)
        until { compose.onAllNodesWithText(text(R.string.shell_now_playing)).fetchSemanticsNodes().isEmpty() }
        // The docked mini player is the focused node showing the channel name; OK on it must bring
        // back the fullscreen overlay and its now-playing label.
        val mini = isFocused() and hasText("World Report")
        until { compose.onAllNodes(mini).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(mini).performKeyInput { pressKey(Key.DirectionCenter) }
        waitFor(R.string.shell_now_playing)
    }

    @Test
    fun audioOnlyShowsTheAudioBar() = start {
        playChannel("World Report").performKeyInput { pressKey(Key.DirectionDown) }
        click(text(R.string.overlay_audio_only))
        waitFor(R.string.player_show_video)
        until { player.activeEngine?.audioOnly?.value == true }
    }

    /** Plays [name] from the Live list; gives the fullscreen overlay, focused. */
    private fun playChannel(name: String): SemanticsNodeInteraction {
        click(text(R.string.common_nav_live_tv))
        // Only clickable nodes with the name count, so a plain text match elsewhere is not taken
        // for the channel row.
        until { compose.onAllNodes(hasClickAction() and hasText(name)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickAction() and hasText(name)).performSemanticsAction(SemanticsActions.OnClick)
        return overlay(name)
    }

    private fun overlay(title: String): SemanticsNodeInteraction {
        // The overlay is the focusable node holding both the title and the now-playing label;
        // focus is requested on it so the key input sent afterwards reaches it.
        val node = isFocusable() and hasAnyDescendant(hasText(title)) and hasAnyDescendant(hasText(text(R.string.shell_now_playing)))
        until { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(node).apply { performSemanticsAction(SemanticsActions.RequestFocus) }
    }

    /** Launches the app and waits for the rail, re-arming Compose's UI dispatcher first, as OwnTVShellTest does. */
    private fun start(block: (ActivityScenario<MainActivity>) -> Unit) {
        rearmUiDispatcher()
        // use closes the scenario when the block returns or throws, so each test ends with the
        // activity torn down.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.shell_nav_home)
            block(it)
        }
    }

    /**
     * Formats the resource with args, so expected labels follow the app's own wording, e.g.
     * overlay_behind_live with 15.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun click(label: String) {
        until { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        // Waits for the label, then clicks the first match through the semantics action rather
        // than a touch.
        compose.onAllNodesWithText(label).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun waitFor(id: Int, vararg args: Any) = until {
        compose.onAllNodesWithText(text(id, *args)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each poll first lets Compose go idle and then checks; if the condition still fails after 20
     * seconds, waitUntil fails the test.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * Runs suspend work on IO and blocks the caller until it returns; the constructor uses it.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }
}
