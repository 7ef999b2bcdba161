/*
 * The start command's host, not a test: runs MainActivity under Robolectric (the app's host here)
 * with the provider, panel, scores, update and subtitle stand-ins from stubs/, their settings pointed
 * at them. It plays the steps of the files named by -Dsteps (split by commas; one a line: up, down, left, right, ok, back, menu,
 * hold (a long OK), `text <words>` with $provider for the provider stand-in's address, `wait <seconds>`)
 * as a remote and keyboard would, each key sent to the window that has the focus (a popup's or dialog's
 * when one is open, and typed text to that window's focused field) while the main looper's clock runs
 * with the steps, on a connected network so that queued background work runs once its constraints
 * hold, and after the launch and after each step writes a screenshot to target/start/ and prints the
 * texts on screen.
 * Run: mvn -B -Pstart verify [-Dsteps=host/panel-login.steps[,host/live.steps]] [-Dpanel=off] [-Dupdates=on]
 */
package tv.own.owntv.host

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.View
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import tv.own.owntv.MainActivity
import tv.own.owntv.disableUpdateCheckOnStart
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.stubs.MetadataStub
import tv.own.owntv.stubs.PanelStub
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.stubs.ScoresStub
import tv.own.owntv.stubs.SubtitleStub
import tv.own.owntv.stubs.UpdateStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
    )
    // The remote: a D-pad device, so that a text field hands its arrows on to the focus as on a TV.
    private val remote = InputDeviceBuilder.newBuilder().setId(1).setName("remote").setSources(InputDevice.SOURCE_DPAD).build()
    private val out = File("target/start").apply { mkdirs() }
    private val connectivity by lazy { RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!! }
    private var toldCallbacks = emptySet<ConnectivityManager.NetworkCallback>()
    // The window that a key went down in, while the key is down.
    private var keyWindow: View? = null

    @Test
    fun run() {
        val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
        val panel = PanelStub.start(Paths.get("../stubs/panel/panel.json"), 0, provider.baseUrl())
        HttpsURLConnection.setDefaultSSLSocketFactory(panel.clientSocketFactory())
        // -Dpanel=off leaves the panel setting blank, which runs the step wizard.
        val panelUrl = if (System.getProperty("panel") == "off") "" else panel.configUrl()
        runBlocking { GlobalContext.get().get<SettingsRepository>().setPanelConfigUrl(panelUrl) }
        // The Sports hub reads its scores from the scores stand-in.
        val scores = ScoresStub.start(Paths.get("../stubs/scores/scores.tsv"), 0)
        runBlocking { GlobalContext.get().get<SettingsRepository>().setSportsScoresUrl(scores.baseUrl()) }
        val metadata = MetadataStub.start(Paths.get("../stubs/metadata/metadata.tsv"), 0)
        runBlocking { GlobalContext.get().get<SettingsRepository>().setMetadataServiceUrl(metadata.baseUrl()) }
        // The update stand-in answers More's and Settings' checks; the check on start is turned off unless
        // -Dupdates=on, so that no update prompt takes the focus from the steps. Settings' subtitle
        // account signs in to its stand-in.
        if (System.getProperty("updates") != "on") runBlocking { disableUpdateCheckOnStart() }
        val updates = UpdateStub.start(Paths.get("../stubs/update/update.tsv"), 0)
        val subtitles = SubtitleStub.start(Paths.get("../stubs/subtitles/subtitles.tsv"), 0)
        runBlocking {
            GlobalContext.get().get<SettingsRepository>().setUpdateServerUrl(updates.baseUrl())
            GlobalContext.get().get<SettingsRepository>().setSubtitleServiceUrl(subtitles.baseUrl())
        }
        // -Dsteps names one file of steps or several, split by commas, played one after another.
        val steps = System.getProperty("steps").orEmpty().split(',').filter { it.isNotBlank() }
            .flatMap { name -> (File(name).takeIf { it.exists() } ?: File("..", name)).readLines() }
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        connectNetwork()
        // A TV is never in touch mode: the remote moves a visible focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            settle(3.0)
            show(0, "launch")
            steps.forEachIndexed { index, step ->
                val word = step.substringBefore(' ')
                val rest = step.substringAfter(' ', "")
                when {
                    word == "text" -> compose.onNode(focusedInWindow()).performTextInput(rest.replace("\$provider", provider.baseUrl()))
                    word == "wait" -> settle(rest.toDouble())
                    word in keys -> press(keys.getValue(word))
                    word == "hold" -> hold(KeyEvent.KEYCODE_DPAD_CENTER)
                    else -> error("Unknown step: $step")
                }
                settle(0.5)
                show(index + 1, step)
            }
        }
        metadata.stop()
        subtitles.stop()
        updates.stop()
        scores.stop()
        panel.stop()
        provider.stop()
    }

    /** Presses a key and lets it go. */
    private fun press(code: Int) {
        val down = SystemClock.uptimeMillis()
        key(code, KeyEvent.ACTION_DOWN, down)
        key(code, KeyEvent.ACTION_UP, down)
    }

    /** Holds a key as a remote does: it repeats, the first repeat flagged long, while time runs on. */
    private fun hold(code: Int) {
        val down = SystemClock.uptimeMillis()
        key(code, KeyEvent.ACTION_DOWN, down)
        pass(ViewConfiguration.getKeyRepeatTimeout().toLong())
        for (repeat in 1..10) {
            key(code, KeyEvent.ACTION_DOWN, down, repeat, if (repeat == 1) KeyEvent.FLAG_LONG_PRESS else 0)
            pass(ViewConfiguration.getKeyRepeatDelay().toLong())
        }
        key(code, KeyEvent.ACTION_UP, down)
    }

    /**
     * Sends a key through the input pipeline of the window that has the focus (none once the app has
     * closed), where an unhandled arrow moves the focus as on a device. A window that lost the focus
     * while the key was down first gets its up, flagged canceled, as a device's input dispatcher sends it.
     */
    private fun key(code: Int, action: Int, down: Long, repeat: Int = 0, flags: Int = 0) {
        val window = focusedWindow() ?: return
        keyWindow?.takeIf { it !== window && it.isAttachedToWindow }?.let { dispatch(it, code, KeyEvent.ACTION_UP, down, 0, KeyEvent.FLAG_CANCELED) }
        keyWindow = window.takeIf { action == KeyEvent.ACTION_DOWN }
        dispatch(window, code, action, down, repeat, flags)
    }

    private fun dispatch(window: View, code: Int, action: Int, down: Long, repeat: Int, flags: Int) {
        val event = KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat, 0, remote.id, 0, flags, InputDevice.SOURCE_DPAD)
        shadowOf(event).setDevice(remote)
        ReflectionHelpers.callInstanceMethod<Any>(window.parent, "dispatchInputEvent", ClassParameter.from(InputEvent::class.java, event))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The focused node of the window that has the focus; the windows behind keep focused nodes of their own. */
    private fun focusedInWindow(): SemanticsMatcher {
        val window = focusedWindow()
        return isFocused() and SemanticsMatcher("in the window that has the focus") { (it.root as View).rootView === window }
    }

    /**
     * The device's network as a TV on Ethernet has it (Robolectric's default one lacks internet), so that
     * work queued for a connected network runs once its constraints hold.
     */
    private fun connectNetwork() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Tells each network callback registered since the last look of the network, as the system does on registration. */
    private fun announceNetwork() {
        val network = connectivity.activeNetwork ?: return
        val registered = shadowOf(connectivity).networkCallbacks.toSet()
        (registered - toldCallbacks).forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
            it.onBlockedStatusChanged(network, false)
        }
        toldCallbacks = registered
    }

    /**
     * The window that has the focus, as a TV's window manager gives it: the top focusable one (a popup
     * or dialog over the activity); it gets the focus when it lacks it, and the windows behind lose it.
     */
    private fun focusedWindow(): View? {
        val windows = WindowManagerGlobal.getInstance().windowViews
        val top = windows.lastOrNull {
            (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
        }
        windows.filter { it.hasWindowFocus() != (it === top) }
            .forEach { (Shadow.extract(it.parent) as ShadowViewRootImpl).callWindowFocusChanged(it === top) }
        return top
    }

    /**
     * Lets [seconds] pass in real time (the stand-ins answer on their own threads) and on the main
     * looper's clock while the UI runs.
     */
    private fun settle(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            pass(100)
        }
        compose.waitForIdle()
    }

    /** Moves the main looper's clock and Compose's by [millis], running what comes due on the way. */
    private fun pass(millis: Long) {
        focusedWindow()
        announceNetwork()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.mainClock.advanceTimeBy(millis)
    }

    private fun show(index: Int, step: String) {
        val roots = compose.onAllNodes(isRoot())
        val file = File(out, "step-%02d.png".format(index))
        // Robolectric's capture over several windows (a video surface beside the app's) needs a newer
        // Java than the build's; the texts are printed all the same.
        val shot = runCatching { roots[0].captureToImage().asAndroidBitmap() }.getOrNull()
        shot?.let { bitmap -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val texts = compose.onAllNodes(SemanticsMatcher("shows text") {
            it.config.contains(SemanticsProperties.Text) || it.config.contains(SemanticsProperties.EditableText)
        }, useUnmergedTree = true).fetchSemanticsNodes().map { it.shownText() }.filter { it.isNotBlank() }
        val focused = compose.onAllNodes(focusedInWindow()).fetchSemanticsNodes().joinToString { it.shownText() }
        println("== step $index: $step  (screenshot ${if (shot != null) file.path else "not taken"})")
        texts.forEach { println("   $it") }
        println("   focused: $focused")
    }

    private fun SemanticsNode.shownText(): String {
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()
        val edit = config.getOrNull(SemanticsProperties.EditableText)?.text
        return listOfNotNull(text.ifEmpty { null }, edit?.let { "[$it]" }).joinToString(" ")
    }
}
