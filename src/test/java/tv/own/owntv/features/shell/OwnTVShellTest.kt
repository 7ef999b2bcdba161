/*
 * Launches MainActivity through ActivityScenario and checks the shell end to end: rail sections,
 * fullscreen playback and zapping, multiview, remote shortcuts, exit, reminders and the update
 * check. Building the class inserts a profile, imports an Xtream source from the provider server,
 * makes that profile active and points sports scores and updates at local servers, with the
 * start-up update check off. Tests change settings before calling start, which re-arms the UI
 * dispatcher, launches the activity, waits for the rail's home entry and closes the scenario once
 * the block returns. Playback is read from the current item of the Koin-provided OwnTVPlayer.
 */
package tv.own.owntv.features.shell

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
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
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.RemoteShortcutPress
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.stubs.ScoresStub
import tv.own.owntv.stubs.UpdateStub
import tv.own.owntv.rearmUiDispatcher

/** The shell as MainActivity shows it, for a profile with the provider stand-in's playlist. */
@RunWith(AndroidJUnit4::class)
class OwnTVShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val db = koin.get<OwnTVDatabase>()
    /**
     * All three servers start when the class is built, each on a free port, and stop after every
     * test.
     */
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val scores = ScoresStub.start(Paths.get("../stubs/scores/scores.tsv"), 0)
    private val updates = UpdateStub.start(Paths.get("../stubs/update/update.tsv"), 0)

    init {
        // Runs for each test instance, before any test body; the import must succeed or !! fails
        // the test.
        io {
            val profile = db.profileDao().insert(ProfileEntity(name = "Ann"))
            val source = SourceEntity(
                name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0,
                username = "demo", password = "demo-pass",
            )
            koin.get<SourceImporter>().import(profile, source)!!
            settings.setActiveProfileId(profile)
            settings.setSportsScoresUrl(scores.baseUrl())
            settings.setUpdateServerUrl(updates.baseUrl())
            // Left off here so only the update tests, which turn it back on, run a check at
            // start-up.
            settings.setUpdateCheckOnStart(false)
        }
    }

    @After
    fun stop() {
        updates.stop()
        scores.stop()
        provider.stop()
    }

    @Test
    fun theRailOpensEachSectionInTheBuild() = start {
        click(R.string.shell_nav_search)
        waitFor(R.string.search_placeholder)
        click(R.string.sports_title)
        waitFor(R.string.sports_empty_nothing_followed)
        // Leaving search must remove its placeholder from the tree.
        assertEquals(0, compose.onAllNodesWithText(text(R.string.search_placeholder)).fetchSemanticsNodes().size)
        click(R.string.shell_nav_downloads)
        waitFor(R.string.downloads_empty)
        click(R.string.shell_nav_more)
        waitFor(R.string.content_category_history)
        click(R.string.shell_nav_guide)
        waitFor(R.string.guide_title)
    }

    @Test
    fun aChannelPlaysFullscreenZapsAndBackReturnsToTheList() = start { scenario ->
        click(R.string.common_nav_live_tv)
        // The live list fills in asynchronously, so the test waits for the clickable row before
        // clicking it.
        until { compose.onAllNodes(hasClickAction() and hasText("World Report")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickAction() and hasText("World Report")).performSemanticsAction(SemanticsActions.OnClick)
        val player = koin.get<OwnTVPlayer>()
        // The id playing before the zap, used to detect a change of channel.
        val first = player.current.value!!.itemId
        // The overlay is the focusable node that contains both the channel title and the
        // now-playing label.
        val overlay = compose.onNode(isFocusable() and hasAnyDescendant(hasText("World Report")) and hasAnyDescendant(hasText(text(R.string.shell_now_playing))))
        // Focus is requested first so the key press goes to the overlay.
        overlay.performSemanticsAction(SemanticsActions.RequestFocus)
        overlay.performKeyInput { pressKey(Key.DirectionUp) }
        // Any non-null id that differs from first counts as a successful zap.
        until { player.current.value?.itemId.let { it != null && it != first } }
        // Back goes through the activity's dispatcher, as a system back press would.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { compose.onAllNodesWithText(text(R.string.shell_now_playing)).fetchSemanticsNodes().isEmpty() }
        // Leaving fullscreen clears the player's current item, and the list row is clickable
        // again.
        assertEquals(null, player.current.value)
        assertEquals(true, compose.onAllNodes(hasClickAction() and hasText("World Report")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun multiviewOpensFromLiveTvsMenuAndATilePlaysFullscreen() = start {
        click(R.string.common_nav_live_tv)
        // Each channel is long-pressed to open its menu and then added to multiview.
        for (name in listOf("Morning News", "World Report")) {
            until { compose.onAllNodes(hasClickAction() and hasText(name)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasClickAction() and hasText(name)).performSemanticsAction(SemanticsActions.OnLongClick)
            click(R.string.live_multiview_add)
        }
        compose.onNode(hasClickAction() and hasText("World Report")).performSemanticsAction(SemanticsActions.OnLongClick)
        // The open entry is formatted with the count 2 as its argument.
        click(R.string.live_multiview_open, 2)
        // Waits until the multiview empty text appears twice, once for each tile.
        until { compose.onAllNodesWithText(text(R.string.shell_multiview_empty)).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasClickAction() and hasText("Morning News")).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        until { koin.get<OwnTVPlayer>().current.value?.title == "Morning News" }
        waitFor(R.string.shell_now_playing)
        // Once the tile plays fullscreen, neither empty text remains.
        assertEquals(0, compose.onAllNodesWithText(text(R.string.shell_multiview_empty)).fetchSemanticsNodes().size)
    }

    @Test
    fun continueLastWatchedPlaysTheLastChannelAgain() {
        // The binding is saved before start launches the activity.
        io { settings.setRemoteShortcutBindings(listOf(RemoteShortcutBinding(KeyEvent.KEYCODE_PROG_GREEN, RemoteShortcutAction.CONTINUE_LAST_WATCHED, RemoteShortcutPress.SHORT))) }
        start { scenario ->
            click(R.string.common_nav_live_tv)
            until { compose.onAllNodes(hasClickAction() and hasText("World Report")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasClickAction() and hasText("World Report")).performSemanticsAction(SemanticsActions.OnClick)
            val player = koin.get<OwnTVPlayer>()
            until { player.current.value?.title == "World Report" }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // After back nothing is playing, so the shortcut has to start the channel again.
            until { player.current.value == null }
            val home = compose.onNodeWithText(text(R.string.shell_nav_home))
            home.performSemanticsAction(SemanticsActions.RequestFocus)
            // The key is built from the Android key code and sent to the focused home entry.
            home.performKeyInput { pressKey(Key(KeyEvent.KEYCODE_PROG_GREEN)) }
            until { player.current.value?.title == "World Report" }
            waitFor(R.string.shell_now_playing)
        }
    }

    @Test
    fun aRemoteShortcutOpensItsSection() {
        io { settings.setRemoteShortcutBindings(listOf(RemoteShortcutBinding(KeyEvent.KEYCODE_PROG_RED, RemoteShortcutAction.OPEN_GUIDE, RemoteShortcutPress.SHORT))) }
        start {
            val home = compose.onNodeWithText(text(R.string.shell_nav_home))
            home.performSemanticsAction(SemanticsActions.RequestFocus)
            home.performKeyInput { pressKey(Key(KeyEvent.KEYCODE_PROG_RED)) }
            waitFor(R.string.guide_title)
        }
    }

    @Test
    fun backOnTheRailAsksToExitAndExitClosesTheApp() = start { scenario ->
        compose.onNodeWithText(text(R.string.shell_nav_home)).performSemanticsAction(SemanticsActions.RequestFocus)
        // lateinit keeps the activity from onActivity, so isFinishing can be polled after the exit
        // dialog.
        lateinit var activity: MainActivity
        scenario.onActivity {
            activity = it
            it.onBackPressedDispatcher.onBackPressed()
        }
        waitFor(R.string.shell_exit_title)
        click(R.string.shell_exit_confirm)
        until { activity.isFinishing }
    }

    @Test
    fun aReminderComingDueInSwitchModeTunesItsChannel() {
        // The first channel of the only source is the one the reminder should tune.
        val channel = io { db.catalogDao().channels(db.sourceDao().getAllOnce().single().id) }.first()
        io {
            settings.setReminderMode(SettingsRepository.ReminderMode.SWITCH)
            // The reminder is due 1 500 ms after it is scheduled.
            koin.get<ReminderManager>().remind(channel.id, "News at One", System.currentTimeMillis() + 1_500)
        }
        start {
            until { koin.get<OwnTVPlayer>().current.value?.itemId == channel.id }
            // Once the reminder has fired, it must also be removed from the reminder table.
            until { io { db.reminderDao().observeAll().first() }.isEmpty() }
        }
    }

    @Test
    fun aNewerReleaseOnTheUpdateServerShowsAsAvailable() {
        io { settings.setUpdateCheckOnStart(true) }
        // The update text is formatted with 1.1.0 and 1.0.0 as its two arguments.
        start { waitFor(R.string.update_ready, "1.1.0", "1.0.0") }
    }

    @Test
    fun aFailedUpdateCheckShowsItsFailure() {
        // Binding port 0 and closing the socket at once gives a local port that most likely has
        // nothing listening, so the check fails as unreachable.
        val closed = ServerSocket(0).use { it.localPort }
        io {
            settings.setUpdateServerUrl("http://127.0.0.1:$closed")
            settings.setUpdateCheckOnStart(true)
        }
        start { waitFor(R.string.update_failed_unreachable) }
    }

    /** Launches the app and waits for the shell's rail, re-arming Compose's UI dispatcher first (the Live list pages on it). */
    private fun start(block: (ActivityScenario<MainActivity>) -> Unit): Unit {
        rearmUiDispatcher()
        // use closes the scenario when block returns or throws.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.shell_nav_home)
            block(it)
        }
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Formats the string with args before looking for a node whose text matches it exactly.
     */
    private fun click(id: Int, vararg args: Any) = compose.onNodeWithText(text(id, *args)).performSemanticsAction(SemanticsActions.OnClick)

    private fun waitFor(id: Int, vararg args: Any) = until {
        compose.onAllNodesWithText(text(id, *args)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fails the test once 20 000 ms pass with condition still false.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * Blocks the test thread until block finishes on Dispatchers.IO and returns its result.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }
}
