/*
 * Checks the update toast and UpdateManager against an update stub server. toastAfterCheck sets
 * the server URL, starts the on-start check and then composes the toast, which shows the check's
 * outcome and calls onDone when it closes. One test follows a newer release through download to
 * the installer intent. Another points the check at a closed port. The last shows that when the
 * on-start setting is off, the manager stays idle.
 */
package tv.own.owntv.features.update

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.R
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.update.UpdateManager
import tv.own.owntv.stubs.UpdateStub
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(AndroidJUnit4::class)
class UpdateStatusToastTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = UpdateStub.start(Paths.get("../stubs/update/update.tsv"), 0)
    private val koin = GlobalContext.get()
    private val manager = koin.get<UpdateManager>()
    /**
     * Counts onDone calls, so a test can wait for the toast to close itself.
     */
    private var dismissed = 0

    @After
    fun stop() = server.stop()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    private fun toastAfterCheck(serverUrl: String) {
        runBlocking { koin.get<SettingsRepository>().setUpdateServerUrl(serverUrl) }
        // As the shell does: the toast is shown once a check has begun (at Idle it closes at once).
        manager.checkOnStart()
        compose.setContent { UpdateStatusToast(onDone = { dismissed++ }, onViewChangelog = {}) }
    }

    @Test
    fun aNewerReleaseShowsAsAvailableAndItsPackageReachesTheInstaller() {
        toastAfterCheck(server.baseUrl())
        // The ready text is formatted with 1.1.0 and 1.0.0, and the available label must show with
        // it.
        until { shown(app.getString(R.string.update_ready, "1.1.0", "1.0.0")) }
        assertEquals(true, shown(app.getString(R.string.update_available)))

        // After the download the state must return to Idle, and the next activity Robolectric
        // recorded as started must be a view intent for the update package type.
        manager.download()
        until { manager.state.value == UpdateManager.State.Idle }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to UpdateManager.PACKAGE_TYPE, intent.action to intent.type)
        // The content URI must use the updates authority and name a file in cache/updates whose
        // bytes equal the server's 1.1.0 package.
        assertEquals("tv.own.owntv.updates", intent.data!!.authority)
        val file = File(app.cacheDir, "updates/" + intent.data!!.lastPathSegment)
        assertArrayEquals(Files.readAllBytes(server.packageOf("1.1.0")), file.readBytes())
    }

    @Test
    fun anUnreachableServerShowsTheFailureThenTheToastCloses() {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the check cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        toastAfterCheck("http://127.0.0.1:$closed")
        until { shown(app.getString(R.string.update_failed_unreachable)) }
        // After the failure the toast closes itself, and the manager must be back at Idle.
        until { dismissed > 0 }
        assertEquals(UpdateManager.State.Idle, manager.state.value)
    }

    @Test
    fun noCheckOnStartWhenTheSettingIsOff() {
        runBlocking { koin.get<SettingsRepository>().setUpdateCheckOnStart(false) }
        // No toast is composed here; with the setting off, checkOnStart must leave the state at
        // Idle.
        manager.checkOnStart()
        assertEquals(UpdateManager.State.Idle, manager.state.value)
    }
}
