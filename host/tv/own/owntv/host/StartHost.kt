/*
 * The start command's host, not a test: runs MainActivity under Robolectric (the app's host here)
 * with the provider, panel, scores, update and subtitle stand-ins from stubs/, their settings pointed
 * at them. It plays the steps of the files named by -Dsteps (split by commas; one a line: up, down, left, right, ok, back, menu,
 * `text <words>` with $provider for the provider stand-in's address, `wait <seconds>`) as a remote
 * and keyboard would, and after the launch and after each step writes a screenshot to
 * target/start/ and prints the texts on screen.
 * Run: mvn -B -Pstart verify [-Dsteps=host/panel-login.steps[,host/live.steps]] [-Dpanel=off]
 */
package tv.own.owntv.host

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.View
import android.view.KeyEvent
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
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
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
        // The update stand-in answers More's and Settings' checks; the check on start is turned off, so
        // that no update prompt takes the focus from the steps. Settings' subtitle account signs in to
        // its stand-in.
        runBlocking { disableUpdateCheckOnStart() }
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
        // A TV is never in touch mode: the remote moves a visible focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val root = activity.window.decorView.rootView
                (Shadow.extract(root.parent) as ShadowViewRootImpl).callWindowFocusChanged(true)
            }
            settle(3.0)
            show(0, "launch")
            steps.forEachIndexed { index, step ->
                val word = step.substringBefore(' ')
                val rest = step.substringAfter(' ', "")
                when {
                    word == "text" -> compose.onNode(isFocused()).performTextInput(rest.replace("\$provider", provider.baseUrl()))
                    word == "wait" -> settle(rest.toDouble())
                    word in keys -> scenario.onActivity { activity -> press(activity.window.decorView, keys.getValue(word)) }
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

    /** Sends a key through the window's input pipeline, where an unhandled arrow moves the focus as on a device. */
    private fun press(root: View, code: Int) {
        val viewRoot = root.parent
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(now, now, action, code, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
            shadowOf(event).setDevice(remote)
            ReflectionHelpers.callInstanceMethod<Any>(viewRoot, "dispatchInputEvent", ClassParameter.from(InputEvent::class.java, event))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets [seconds] of real time pass (the stand-ins answer on their own threads) while the UI runs. */
    private fun settle(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(100)
        }
        compose.waitForIdle()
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
        val focused = compose.onAllNodes(isFocused()).fetchSemanticsNodes().joinToString { it.shownText() }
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
