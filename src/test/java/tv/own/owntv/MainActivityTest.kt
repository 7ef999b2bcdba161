/*
 * Drives MainActivity end to end against two local stubs. A provider stub serves a catalogue read
 * from a TSV file, and a panel stub serves panel JSON that points logins at that provider.
 * Constructing the test class starts both stubs, makes the panel's socket factory the process-wide
 * HTTPS default and writes the panel address into settings, all before any test launches the
 * activity; stop shuts both stubs after each test. Each test launches the activity through start,
 * waits for on-screen text with waitFor and until, then checks the database and settings the app
 * itself uses, both taken from Koin.
 */
package tv.own.owntv

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Paths
import javax.net.ssl.HttpsURLConnection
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
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.stubs.PanelStub
import tv.own.owntv.stubs.ProviderStub

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * GlobalContext.get() needs Koin to be started already when this class is constructed;
     * settings and db are the same instances the launched activity reads, so writes made here are
     * what the app sees.
     */
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val db = koin.get<OwnTVDatabase>()
    /**
     * Port 0 lets the stub take any free port, and baseUrl() reports the one it got, so no test
     * hard-codes a port.
     */
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val panel = PanelStub.start(Paths.get("../stubs/panel/panel.json"), 0, provider.baseUrl())

    init {
        // Every HttpsURLConnection opened afterwards in this process, the app's included, goes
        // through the panel's factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(panel.clientSocketFactory())
        runBlocking {
            // runBlocking makes these writes finish before any test body runs, so the activity
            // starts with the stub panel already configured.
            settings.setPanelConfigUrl(panel.configUrl())
            // The shell checks for updates on start; these tests have no update server.
            settings.setUpdateCheckOnStart(false)
        }
    }

    @After
    fun stop() {
        panel.stop()
        provider.stop()
    }

    @Test
    fun aFirstStartLogsInThroughThePanelAndImportsTheProvidersChannels() {
        start {
            waitFor(R.string.panel_server_label, "Main server")
            login("demo", "demo-pass")
            waitFor(R.string.setup_all_set)
            compose.onNodeWithText(text(R.string.setup_continue)).performSemanticsAction(SemanticsActions.OnClick)
            // The wizard has closed once its done text has left the screen; only then are the
            // profile and source read back.
            until { compose.onAllNodesWithText(text(R.string.setup_all_set)).fetchSemanticsNodes().isEmpty() }
            // single() fails unless exactly one profile exists, and that profile must be the
            // active one.
            val profile = io { db.profileDao().getAll() }.single()
            assertEquals(profile.id, settings.activeProfileId.value)
            val source = io { db.sourceDao().getAllOnce() }.single()
            assertEquals(3, io { db.catalogDao().channels(source.id) }.size)
        }
    }

    @Test
    fun withNoPanelTheWizardCreatesTheProfileAndImportsAnM3uPlaylist() {
        // An empty panel address sends this run through the wizard's own steps instead of the
        // panel login.
        runBlocking { settings.setPanelConfigUrl("") }
        start {
            waitFor(R.string.setup_get_started)
            // click fails at once if its text is absent, so this order must match the order in
            // which the wizard shows these buttons.
            listOf(R.string.setup_get_started, R.string.setup_continue, R.string.setup_i_understand, R.string.setup_create_a_profile).forEach(::click)
            compose.onNode(hasSetTextAction() and hasText(text(R.string.profiles_name))).performTextInput("Ann")
            click(R.string.setup_create_profile)
            // The profile it creates leaves the wizard on its next step.
            waitFor(R.string.settings_add_type_here)
            click(R.string.settings_add_type_here)
            click(R.string.source_kind_m3u)
            compose.onNode(hasSetTextAction() and hasText(text(R.string.source_url)))
                .performTextInput("${provider.baseUrl()}/get.php?username=demo&password=demo-pass&type=m3u_plus")
            click(R.string.source_add)
            waitFor(R.string.setup_all_set)
            click(R.string.setup_continue)
            until { compose.onAllNodesWithText(text(R.string.setup_all_set)).fetchSemanticsNodes().isEmpty() }
            val profile = io { db.profileDao().getById(settings.activeProfileId.value) }!!
            assertEquals("Ann", profile.name)
            val source = io { db.sourceDao().observeForProfile(profile.id).first() }.single()
            assertEquals(SourceType.M3U, source.type)
            assertEquals(3, io { db.catalogDao().channels(source.id) }.size)
        }
    }

    @Test
    fun aWrongPasswordShowsThePanelsMessage() {
        start {
            waitFor(R.string.panel_server_label, "Main server")
            login("demo", "wrong")
            waitFor(R.string.panel_login_rejected)
            assertEquals(emptyList<ProfileEntity>(), io { db.profileDao().getAll() })
        }
    }

    @Test
    fun aStartWithAProfileSetUpSkipsOnboarding() {
        val id = io { db.profileDao().insert(ProfileEntity(name = "Ann")) }
        runBlocking { settings.setActiveProfileId(id) }
        start {
            compose.waitForIdle()
            // No load-playlist button on screen means the panel login page was not shown.
            assertEquals(0, compose.onAllNodesWithText(text(R.string.panel_load_playlist)).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun theOnlyAccountIsLoadedWhenTheActiveProfileIsGone() {
        val id = io { db.profileDao().insert(ProfileEntity(name = "Ann")) }
        // id + 100 names a profile that does not exist, so the app must fall back to the one
        // account in the table.
        runBlocking { settings.setActiveProfileId(id + 100) }
        start {
            until { settings.activeProfileId.value == id }
            assertEquals(0, compose.onAllNodesWithText(text(R.string.panel_load_playlist)).fetchSemanticsNodes().size)
        }
    }

    /**
     * use closes the scenario, which destroys the activity, even when the block throws.
     */
    private fun start(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun click(id: Int) = compose.onNodeWithText(text(id)).performSemanticsAction(SemanticsActions.OnClick)

    private fun waitFor(id: Int, vararg args: Any) = until {
        compose.onAllNodesWithText(text(id, *args)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each poll first lets Compose go idle so the check sees settled UI; if the condition is still
     * false after 20 seconds, waitUntil throws and the test fails.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * DAO calls run on the IO dispatcher because Room rejects queries on the main thread unless
     * told otherwise.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun login(username: String, password: String) {
        panelField(R.string.setup_username, username)
        panelField(R.string.setup_password, password)
        compose.onNodeWithText(text(R.string.panel_load_playlist)).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** A panel field takes text once OK on its row has opened it for editing. */
    private fun panelField(label: Int, value: String) {
        // The editor is the text field labelled by its content description; searching the unmerged
        // tree lets the clickable row be found through that child before the row is opened.
        val editor = hasSetTextAction() and hasContentDescription(text(label))
        compose.onNode(hasClickAction() and hasAnyDescendant(editor), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(editor, useUnmergedTree = true).performTextReplacement(value)
    }
}
