/*
 * Drives SettingsScreen through Compose semantics and then checks the results in the Koin-provided
 * SettingsRepository and database, not only on screen. Each test sets content with a SettingsStart
 * that picks the opening group or search mode, clicks rows by their localised text, and polls with
 * until, which idles Compose before every check for up to 20 seconds. Tests that need a server
 * start one from a .tsv file on port 0 and queue its stop in stubs, which the After method runs.
 * Database reads and writes go through io, so suspend DAO calls run on the IO dispatcher while the
 * test thread blocks.
 */
package tv.own.owntv.features.settings

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.stubs.SubtitleStub
import tv.own.owntv.ui.ComposeActivityRule

/**
 * The 960×540 dp qualifier gives every test in this class a wide, TV-sized screen to lay the
 * settings out on.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class SettingsScreenTest {
    /**
     * This rule is not annotated itself; it takes effect only as the inner rule of the chain
     * below.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Koin is read from the global context, so the application must have started it before this
     * class is built.
     */
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val db = koin.get<OwnTVDatabase>()
    /**
     * Stop callbacks for the servers a test started, run in insertion order after each test.
     */
    private val stubs = mutableListOf<() -> Unit>()

    @After
    fun stop() = stubs.forEach { it() }

    /**
     * Blocks the test thread until block finishes on Dispatchers.IO and returns its result; an
     * exception thrown inside reaches the test.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Matches a node that is both clickable and contains text as a substring, then invokes its
     * OnClick action directly instead of a touch; it fails if no node or more than one node
     * matches.
     */
    private fun click(text: String) =
        compose.onNode(hasClickAction() and hasText(text, substring = true)).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Fails the test if condition is still false after 20 000 ms.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    /**
     * True when at least one node contains text; it does not require that node to be displayed.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Types into the field labelled [label] (a StageFieldRow). */
    private fun field(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasContentDescription(label, substring = true)).performTextReplacement(value)

    @Test
    fun aRowChangesItsSettingAndTheSearchFindsItByTitle() {
        // Held in state so the test can move the same SettingsScreen to another group or to search
        // without setting content again.
        val start = mutableStateOf(SettingsStart(group = 0, search = false))
        compose.setContent { SettingsScreen(start.value) }
        val title = text(R.string.settings_external_player)
        click(title)
        // The click only requests the change, so the test polls until the repository's value
        // becomes true.
        until { settings.externalPlayer.value }
        start.value = SettingsStart(group = null, search = true)
        // Waiting for the title to vanish confirms that search has replaced group 0 before the
        // query is typed.
        until { !shown(title) }
        // The search field's placeholder comes after the sheet's row of the same words.
        compose.onAllNodesWithText(text(R.string.settings_search)).onLast().performClick()
        // Exactly one settable-text node must exist here; the typed query then has to bring the
        // external player row back among the results.
        compose.onNode(hasSetTextAction()).performTextInput("another app")
        until { shown(title) }
        click(title)
        // A second click on the same row turns the setting back to false.
        until { !settings.externalPlayer.value }
        // The sources group opens the metadata service's screen, whose row steps its mode.
        start.value = SettingsStart(group = 3, search = false)
        click(text(R.string.settings_metadata_service))
        click(text(R.string.metadata_mode))
        // A single click on the mode row is expected to step the mode to OVERRIDE.
        until { settings.metadataMode.value == MetadataMode.OVERRIDE }
        click(text(R.string.common_back))
        // The last group, Sports, opens the sports settings (the sheet's group comes before its row).
        start.value = SettingsStart(group = settingsGroups.lastIndex, search = false)
        compose.onAllNodes(hasClickAction() and hasText(text(R.string.sports_settings_title))).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        until { shown(text(R.string.sports_settings_time_zone)) }
    }

    /**
     * True if some focused node contains every given text. fold starts from isFocused and adds one
     * substring hasText matcher per text, so with no texts it only checks that some node has
     * focus.
     */
    private fun focused(vararg texts: String) =
        compose.onAllNodes(texts.fold(isFocused()) { m, t -> m and hasText(t, substring = true) }).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aPageOpenedFromARowTakesTheFocusAndAFollowedLeagueKeepsIt() {
        compose.setContent { SettingsScreen(SettingsStart(group = settingsGroups.lastIndex, search = false)) }
        compose.onAllNodes(hasClickAction() and hasText(text(R.string.sports_settings_title))).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        // Opening the page must move focus onto its leagues row without any key press.
        until { focused(text(R.string.sports_settings_leagues)) }
        click(text(R.string.sports_settings_leagues))
        // Inside the leagues page, the first focus lands on a row containing that league's name.
        until { focused("Premier League") }
        // LaLiga moves up to the followed leagues, and the focus with it.
        click("LaLiga")
        // Both texts on one focused node show that the following label now sits on the clicked
        // league's row.
        until { focused("LaLiga", text(R.string.sports_following)) }
    }

    @Test
    fun managingSourcesRefreshesAndDeletesASource() {
        // The path is relative to the working directory, and port 0 lets the system choose a free
        // port, which baseUrl then reports.
        val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
        stubs += provider::stop
        val profile = io { db.profileDao().insert(ProfileEntity(name = "Ann")) }
        // import returns the new source id or null, and !! fails the test if the import did not
        // succeed.
        val id = io {
            koin.get<SourceImporter>().import(profile, SourceEntity(name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM,
                createdAt = 0, username = "demo", password = "demo-pass"))!!
        }
        // Made active once imported: the app's guide registration for the active profile then finds the guide there.
        runBlocking { settings.setActiveProfileId(profile) }
        // Setting lastSyncAt to 1 leaves a marker: the refresh counts as done once the stored
        // value differs from it.
        io { db.sourceDao().update(db.sourceDao().getById(id)!!.copy(lastSyncAt = 1)) }
        compose.setContent { SettingsScreen(SettingsStart(group = 3, search = false)) }
        click(text(R.string.settings_manage_sources))
        until { shown("Demo") }
        click("Demo")
        click(text(R.string.settings_source_refresh))
        // The refresh runs in the background, so the test polls the stored row instead of reading
        // it once.
        until { io { db.sourceDao().getById(id)!!.lastSyncAt } != 1L }
        // After the refresh, this provider file yields three channels for the source.
        assertEquals(3, io { db.catalogDao().channels(id) }.size)
        click("Demo")
        click(text(R.string.settings_source_delete))
        // The confirmation asks again with the same words on its button.
        compose.onAllNodes(hasClickAction() and hasText(text(R.string.settings_source_delete))).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        // Deleting the source must also remove its channels and drop it from the profile's
        // observed source list.
        until { io { db.sourceDao().getById(id) } == null }
        assertEquals(emptyList<Any>(), io { db.catalogDao().channels(id) })
        // first() takes the flow's current emission, so this checks the list as it stands right
        // after the delete.
        assertEquals(emptyList<Any>(), io { db.sourceDao().observeForProfile(profile).first() })
    }

    @Test
    fun theSubtitleServiceRefusesAWrongPasswordAndKeepsTheAccountItTakes() {
        val service = SubtitleStub.start(Paths.get("../stubs/subtitles/subtitles.tsv"), 0)
        stubs += service::stop
        // The subtitle service URL is saved before the screen is composed, so the account page
        // talks to this server.
        runBlocking { settings.setSubtitleServiceUrl(service.baseUrl()) }
        compose.setContent { SettingsScreen(SettingsStart(group = 3, search = false)) }
        click(text(R.string.settings_subtitle_service))
        click(text(R.string.subtitles_account))
        field(text(R.string.setup_username), "demo")
        field(text(R.string.setup_password), "wrong")
        click(text(R.string.subtitles_sign_in))
        until { shown(text(R.string.subtitles_refused)) }
        // A refused sign-in must leave the stored username empty.
        assertEquals("", settings.subtitleUsername.value)
        // performTextReplacement overwrites the wrong password instead of appending to it.
        field(text(R.string.setup_password), "subs-pass")
        click(text(R.string.subtitles_sign_in))
        until { settings.subtitleUsername.value == "demo" }
        assertEquals("subs-pass", settings.subtitlePassword.value)
    }
}
