/*
 * Walks the Onboarding wizard through Compose semantics and checks what it stores in
 * SettingsRepository, the database and WorkManager. showWizard clears the panel configuration URL
 * and adds each id passed to onDone to done, so most tests end by reading done.single() as the id
 * the wizard produced. A provider server started from a .tsv file on port 0 answers both the
 * Xtream login and the M3U URL; the After method stops it and closes the database. Tests that hand
 * data in from a phone call post repeatedly inside until, until the local receiver answers 200.
 */
package tv.own.owntv.features.setup

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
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
import org.koin.core.context.GlobalContext
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.features.settings.REMOTE_BACKUP_PORT
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    /**
     * This rule is not annotated itself; it takes effect only as the inner rule of the chain
     * below.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This server starts when the class is built, before any Before method runs, on a free port
     * chosen by the system.
     */
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    // The app (OwnTVApp) has started Koin with its module.
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val db = koin.get<OwnTVDatabase>()
    /**
     * Every id passed to onDone, in call order; the callback type allows null entries.
     */
    private val done = mutableListOf<Long?>()
    /**
     * An M3U address on the provider server that carries the credentials in its query; the first
     * test expects three channels from it.
     */
    private val m3uUrl = "${provider.baseUrl()}/get.php?username=demo&password=demo-pass&type=m3u_plus"

    @Before
    fun start() {
        // runCatching swallows the IllegalStateException that WorkManager throws when it is
        // already initialised, so every test can call this.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
    }

    @After
    fun stop() {
        provider.stop()
        // Closes the database that Koin provided once the test has finished with it.
        db.close()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Clicks the single node whose text equals the string for id exactly, not as a substring.
     */
    private fun click(id: Int) = compose.onNodeWithText(text(id)).press()

    // The wizard's panel is laid out for a TV; a semantic click does not depend on the test screen.
    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Finds the editable node whose text matches the label string; using it fails if no node or
     * more than one node matches.
     */
    private fun field(label: Int): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(text(label)))

    private fun waitFor(id: Int, vararg args: Any) = until {
        compose.onAllNodesWithText(text(id, *args)).fetchSemanticsNodes().isNotEmpty()
    }

    // View-model work resumes on the main looper, which runs while the test waits for idle.
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    private fun showWizard(firstRun: Boolean) {
        runBlocking { settings.setPanelConfigUrl("") }
        // onDone adds its id to done, and onCancel does nothing.
        compose.setContent { Onboarding(firstRun = firstRun, onDone = { done += it }, onCancel = {}) }
    }

    private fun createProfile(name: String) {
        field(R.string.profiles_name).performTextInput(name)
        click(R.string.setup_create_profile)
        // The add-type prompt appearing shows that the profile was created and the source step is
        // now on screen.
        waitFor(R.string.settings_add_type_here)
    }

    /**
     * Switches the source form to M3U, enters m3uUrl and submits it; the caller waits for the
     * result.
     */
    private fun addM3u() {
        click(R.string.source_kind_m3u)
        field(R.string.source_url).performTextInput(m3uUrl)
        click(R.string.source_add)
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    @Test
    fun aFailedImportIsRetried() {
        showWizard(firstRun = false)
        createProfile("Bo")
        // The add-type prompt opens the source form, whose server, username and password fields
        // are filled next.
        click(R.string.settings_add_type_here)
        field(R.string.source_server).performTextInput(provider.baseUrl())
        field(R.string.setup_username).performTextInput("demo")
        field(R.string.setup_password).performTextInput("wrong")
        click(R.string.source_add)
        waitFor(R.string.setup_import_failed)
        // The failure screen must show the invalid-login text, not only the generic import
        // failure.
        compose.onNodeWithText(text(R.string.panel_login_invalid)).assertExists()
        click(R.string.setup_try_again_caps)
        addM3u()
        waitFor(R.string.setup_all_set)
        click(R.string.setup_continue)
        // single() fails unless onDone ran exactly once, and that id's source must hold three
        // channels.
        assertEquals(3, io { db.catalogDao().channels(done.single()!!) }.size)
    }

    @Test
    fun aPlaylistSentFromAPhoneFillsTheForm() {
        showWizard(firstRun = false)
        createProfile("Cy")
        click(R.string.setup_from_phone)
        // The URL is form-encoded because its own & and = characters would otherwise split the
        // form fields; until repeats the post until the receiver on REMOTE_SOURCE_PORT answers
        // 200.
        until { post(REMOTE_SOURCE_PORT, "application/x-www-form-urlencoded", "kind=m3u&name=Phone+list&url=" + java.net.URLEncoder.encode(m3uUrl, "UTF-8")) }
        // The add button appearing means the posted data has filled the form.
        waitFor(R.string.source_add)
        click(R.string.source_add)
        waitFor(R.string.setup_all_set)
        click(R.string.setup_continue)
        // The posted name field becomes the stored source's name.
        assertEquals("Phone list", io { db.sourceDao().getById(done.single()!!) }!!.name)
    }

    @Test
    fun aBackupIsRestoredWithItsPasswordAndRefusedWithAWrongOne() {
        val backup = File(context.cacheDir, "home.owntv")
        // Builds a kid profile with one M3U source linked through a playlist, writes a backup
        // protected by the password secret, then empties every table so the restore starts from an
        // empty database.
        io {
            val profile = db.profileDao().insert(ProfileEntity(name = "Dee", isKid = true))
            val source = db.sourceDao().insert(SourceEntity(name = "Home", url = m3uUrl, type = SourceType.M3U, createdAt = 1))
            db.sourceDao().insertPlaylist(PlaylistEntity(profileId = profile, sourceId = source))
            koin.get<BackupManager>().write(backup, "secret")
            db.clearAllTables()
        }
        // On a first run the intro pages come before the restore choice, so the next clicks step
        // through them.
        showWizard(firstRun = true)
        click(R.string.setup_get_started)
        click(R.string.setup_continue)
        click(R.string.setup_i_understand)
        click(R.string.setup_restore_from_cloud_or_local_backup)
        click(R.string.setup_from_phone)
        // The backup file is sent as text, and post is retried until the backup receiver answers
        // 200.
        until { post(REMOTE_BACKUP_PORT, "application/octet-stream", backup.readText()) }
        waitFor(R.string.settings_backup_restore_action)
        click(R.string.settings_backup_restore_action)
        waitFor(R.string.setup_enter_backup_password)
        field(R.string.setup_backup_password).performTextInput("guess")
        click(R.string.setup_restore)
        waitFor(R.string.setup_wrong_backup_password)
        // A wrong password must leave the database without any profile.
        assertTrue(io { db.profileDao().getAll() }.isEmpty())
        // performTextReplacement replaces the wrong guess; performTextInput would append to it.
        field(R.string.setup_backup_password).performTextReplacement("secret")
        click(R.string.setup_restore)
        // A successful restore ends the wizard through onDone.
        until { done.isNotEmpty() }

        val profile = io { db.profileDao().getAll() }.single()
        assertEquals("Dee" to true, profile.name to profile.isKid)
        val restored = io { db.sourceDao().getById(done.single()!!) }!!
        assertEquals("Home" to m3uUrl, restored.name to restored.url)
        // The restored profile becomes the active profile.
        assertEquals(profile.id, settings.activeProfileId.value)
        // The restored playlist brings no catalogue: the restore queued its sync.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(CatalogSyncScheduler.syncName(restored.id)).get().isNotEmpty())
    }

    @Test
    fun theDisplayStepSavesZoomFontMotionAndIcon() {
        showWizard(firstRun = true)
        click(R.string.setup_get_started)
        // Zoom, font and motion rows each have a − and a + step, in that order.
        repeat(4) { step ->
            compose.onAllNodesWithText("−")[0].press()
            if (step < 3) until { settings.uiZoom.value == 95 - step * 5 }
        }
        // 80 % is below the threshold: it waits for the confirmation.
        compose.waitForIdle()
        // Still 85 after idling, so the request for 80 has not been applied yet.
        assertEquals(85, settings.uiZoom.value)
        click(R.string.settings_low_zoom_accept)
        until { settings.uiZoom.value == 80 }
        // Index 1 is the font row's +, which must bring sizePercent to 115.
        compose.onAllNodesWithText("+")[1].press()
        until { settings.fontCustomization.value.sizePercent == 115 }
        // Index 2 is the motion row's +, which here ends at AnimationLevel.OFF.
        compose.onAllNodesWithText("+")[2].press()
        until { settings.animationLevel.value == AnimationLevel.OFF }
        click(R.string.settings_app_icon)
        compose.onNodeWithText(AppIcon.NEON.displayName).press()
        // The icon is checked right after the press, with no wait, so the switch must apply at
        // once.
        assertEquals(AppIcon.NEON, AppIconSwitcher.applied(context))
        click(R.string.setup_continue)
        // Continue must lead on to the before-you-start page.
        compose.onNodeWithText(text(R.string.setup_before_you_start)).assertExists()
    }

    /** Sends [body] to the receiver on [port]; false until it listens. */
    private fun post(port: Int, type: String, body: String): Boolean = runCatching {
        val connection = URI("http://127.0.0.1:$port/").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", type)
        // use closes the stream after the body bytes are written; reading responseCode then waits
        // for the reply.
        connection.outputStream.use { it.write(body.toByteArray()) }
        connection.responseCode == 200
    }.getOrDefault(false)
}
