/*
 * Composes the live TV screen and the programme guide over an Xtream source imported from the
 * provider stub, with films and series sync off, for profile 1. Tests drive the screen through
 * semantics clicks, focus and text input. They then read the LiveViewModel captured from
 * koinViewModel and the shared player's current item and URL. Archive addresses are also fetched
 * from the stub to check how it answers. After each test, the screen leaves composition and is
 * settled before the stub stops.
 */
package tv.own.owntv.features.live

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.GlobalContext
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.features.epg.GuideScreen
import tv.own.owntv.features.multiview.MultiviewState
import tv.own.owntv.player.DirectTuneResult
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.ui.ComposeActivityRule
import tv.own.owntv.rearmUiDispatcher

/** Live TV and the guide as the app composes them, over a source imported from the provider stand-in. */
// The stage is laid out for a 1920×1080 mpx screen.
@Config(qualifiers = "w960dp-h540dp")
@RunWith(AndroidJUnit4::class)
class LiveScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val koin = GlobalContext.get()
    private val db = koin.get<OwnTVDatabase>()
    private val player = koin.get<OwnTVPlayer>()
    /**
     * The imported source's channels, used to map names to ids and stream URLs.
     */
    private lateinit var channels: List<ChannelEntity>
    /**
     * Assigned inside setContent from koinViewModel, so it is usable only after showLive or
     * showGuide has composed.
     */
    private lateinit var vm: LiveViewModel

    @Before
    fun importSource() {
        rearmUiDispatcher()
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        runBlocking {
            val source = SourceEntity(
                name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0,
                username = "demo", password = "demo-pass", syncVod = false, syncSeries = false,
            )
            // Imported for profile 1, which is then made active; the !! fails setup if the import
            // returns null.
            val id = koin.get<SourceImporter>().import(1, source)!!
            koin.get<SettingsRepository>().setActiveProfileId(1)
            channels = withContext(Dispatchers.IO) { db.catalogDao().channels(id) }
        }
    }

    // Paging presents on a dispatcher shared by every test of the sandbox: the screens leave
    // while the looper still runs, so nothing of theirs is left queued on it for the next test.
    private val onScreen = mutableStateOf(true)

    @After
    fun stop() {
        // The screen leaves composition and compose settles first; the provider stub is stopped
        // only afterwards.
        onScreen.value = false
        compose.waitForIdle()
        provider.stop()
    }


    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun channel(name: String) = channels.first { it.name == name }

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * Matches whole text only, unlike the substring matching of the other screen tests.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A channel row (or a category) of the list, not the preview pane's caption. */
    private fun listed(text: String) = compose.onAllNodes(hasClickAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes a node that is clickable and either holds the text itself or has a descendant holding
     * it.
     */
    private fun clickable(text: String): SemanticsNodeInteraction =
        compose.onNode(hasClickAction() and (hasText(text) or hasAnyDescendant(hasText(text))))

    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the search field that shows [placeholder] and types [query] into it. */
    private fun search(placeholder: String, query: String) {
        // The first clickable node holding the placeholder is pressed to open the field for
        // editing.
        compose.onAllNodes(hasClickAction() and hasAnyDescendant(hasText(placeholder)))[0].press()
        compose.waitForIdle()
        // Only the field being edited takes text.
        compose.onNode(hasSetTextAction()).performTextInput(query)
    }

    private fun showLive() {
        compose.setContent {
            vm = koinViewModel()
            // Composition reads onScreen, so stop() can remove LiveScreen while vm stays assigned.
            if (onScreen.value) LiveScreen(onOpenPlayer = {}, vm = vm)
        }
        // Football Live is shown when the screen first loads, so its appearance marks the list as
        // loaded.
        until { shown("Football Live") }
    }

    @Test
    fun theListShowsACategorysChannelsWithTheProgrammeNowAndSwitchesCategory() {
        showLive()
        // Choosing the News category hides Football Live, which is not in that category.
        clickable("News").press()
        until { !shown("Football Live") }
        assertTrue(shown("Morning News") && shown("World Report"))

        // Focus alone, with no click, sets the preview channel and shows its current programme.
        clickable("Morning News").requestFocus()
        until { shown("Morning Headlines") }
        assertEquals(channel("Morning News").id, vm.previewChannel.value?.id)

        clickable("Sports").press()
        // listed counts clickable rows only, so a name still shown in the preview caption doesn't
        // count.
        until { !listed("Morning News") }
        assertTrue(listed("Football Live") && !listed("World Report"))
    }

    @Test
    fun searchNarrowsTheList() {
        showLive()
        search(text(R.string.live_search_channels), "world")
        until { !listed("Morning News") }
        assertTrue(listed("World Report") && !listed("Football Live"))
    }

    @Test
    fun tuneByNumberAndZapChangeThePlayingChannel() {
        showLive()
        clickable("World Report").press()
        until { player.current.value?.itemId == channel("World Report").id }

        // Number 3 is Football Live, and its URL carries the source's user, password and stream
        // 103.
        val tuned = runBlocking { vm.tuneByNumber(3) }
        assertEquals(DirectTuneResult.Tuned(channel("Football Live")), tuned)
        assertEquals("${provider.baseUrl()}/live/demo/demo-pass/103.ts", player.current.value?.url)
        assertEquals(DirectTuneResult.NotFound(99), runBlocking { vm.tuneByNumber(99) })

        // Zapping walks the list the channel was tuned in, wrapping at its end.
        vm.zap(1)
        // From Football Live, +1 wraps to Morning News and -1 comes back. previousChannel then
        // returns to the channel played before that, Morning News.
        assertEquals(channel("Morning News").id, player.current.value?.itemId)
        vm.zap(-1)
        assertEquals(channel("Football Live").id, player.current.value?.itemId)
        vm.previousChannel()
        assertEquals(channel("Morning News").id, player.current.value?.itemId)
    }

    @Test
    fun jumpingBackPlaysTheArchiveOnlyWhereThereIsOne() {
        showLive()
        clickable("Football Live").press()
        until { player.current.value?.itemId == channel("Football Live").id }
        // Football Live has an archive, so all six offsets, in minutes, are offered.
        assertEquals(listOf(5, 15, 30, 60, 120, 240), vm.currentJumpOptions())

        // A 30-minute jump builds a timeshift URL with duration 30, a start stamp and stream 103,
        // and the stub must answer it with 200.
        vm.jumpBackTo(30)
        val archive = player.current.value!!.url
        assertTrue(archive, Regex("${provider.baseUrl()}/timeshift/demo/demo-pass/30/[0-9-]+:[0-9-]+/103\\.ts").matches(archive))
        assertEquals(200, status(archive))
        // goToLive goes back to the channel's own stream URL.
        vm.goToLive()
        assertEquals(channel("Football Live").streamUrl, player.current.value?.url)

        runBlocking { vm.tuneByNumber(1) }
        // The listener starts on an unconfined dispatcher before the jump so it is already
        // collecting when catchupUnavailable emits; it waits at most 5 seconds.
        val refused = CoroutineScope(Dispatchers.Unconfined).async { withTimeout(5_000) { vm.catchupUnavailable.first() } }
        vm.jumpBackTo(30)
        runBlocking { refused.await() }
        // Channel 1, Morning News, has no archive: the jump is refused, playback stays live, and
        // no offsets are offered.
        assertEquals(channel("Morning News").streamUrl, player.current.value?.url)
        assertEquals(emptyList<Int>(), vm.currentJumpOptions())
    }

    private fun showGuide() {
        compose.setContent {
            vm = koinViewModel()
            // The guide's callbacks go to the view model's watch and catch-up handlers, so the
            // result shows up on the shared player.
            if (onScreen.value) GuideScreen(onWatchChannel = vm::watchFromGuide, onCatchup = vm::playCatchupProgramme)
        }
        until { shown("Goals Round-up") }
    }

    @Test
    fun aCatchupProgrammePlaysItsArchiveAddress() {
        showGuide()
        // The stand-in's guide starts two hours before the current hour; Football Live keeps 3 days.
        val start = System.currentTimeMillis() / 3_600_000L * 3_600_000L - 2 * 3_600_000L
        // The first clickable Match Day entry is pressed. The expected URL assumes it begins at
        // start and lasts 60 minutes.
        compose.onAllNodes(hasClickAction() and hasText("Match Day"))[0].press()
        compose.waitForIdle()
        // The stamp is formatted in UTC as yyyy-MM-dd:HH-mm, so a 12:00 start ends in 12-00.
        val stamp = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(start))
        val url = "${provider.baseUrl()}/timeshift/demo/demo-pass/60/$stamp/103.ts"
        assertEquals(url, player.current.value?.url)
        assertTrue(vm.catchupActive.value)
        assertEquals(200, status(url))

        // A past programme of a channel without an archive opens the channel live.
        compose.onAllNodes(hasClickAction() and hasText("Morning Headlines"))[0].press()
        compose.waitForIdle()
        assertEquals(channel("Morning News").streamUrl, player.current.value?.url)
        // The same archive request for stream 101 gets 404 from the stub.
        assertEquals(404, status(url.replace("/103.ts", "/101.ts")))
    }

    /**
     * Opens a plain connection on IO, reads only the status code and disconnects.
     */
    private fun status(url: String): Int = runBlocking(Dispatchers.IO) {
        (URI(url).toURL().openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
    }

    @Test
    fun theGuideListsProgrammesAndItsQueryFiltersThem() {
        showGuide()
        assertTrue(shown("Business Hour") && shown("World Today"))
        // The query goals keeps the matching programme and its channel, and hides the rest.
        search(text(R.string.guide_search), "goals")
        until { !shown("Business Hour") }
        assertTrue(shown("Goals Round-up") && shown("Football Live"))
        assertTrue(!shown("World Today") && !shown("Match Day"))
    }

    @Test
    fun aGuideSyncedAfterTheGuideOpenedShowsItsProgrammes() {
        // Programmes are removed before the guide is composed, so the first render has channels
        // but no programmes.
        runBlocking(Dispatchers.IO) { db.catalogDao().deleteProgrammes(channels.map { it.id }) }
        compose.setContent { if (onScreen.value) GuideScreen(onWatchChannel = {}, onCatchup = { _, _ -> }) }
        until { shown("Football Live") }
        assertTrue(!shown("Goals Round-up"))
        // Every guide source is synced while the guide is on screen, and the new programmes must
        // reach the open guide.
        runBlocking(Dispatchers.IO) { db.epgSourceDao().getAll().forEach { koin.get<EpgRepository>().syncGuide(it.id) } }
        until { shown("Goals Round-up") }
    }

    @Test
    fun multiviewFillsTwoTilesAndReleasesThemThroughThePool() {
        showLive()
        // Built straight over the app's engine pool, open-stream registry and view model. Tile 0
        // is filled first, and tile 1 is filled after addTile.
        val multiview = MultiviewState(koin.get<LiveEnginePool>(), koin.get<OpenStreamRegistry>(), vm, 1)
        multiview.fill(0, channel("Morning News"))
        multiview.addTile()
        multiview.fill(1, channel("Football Live"))
        assertEquals(listOf("Morning News", "Football Live"), multiview.tiles.map { it.channel?.name })
        // releaseAll clears every tile's channel and engine.
        multiview.releaseAll()
        assertEquals(listOf(null, null), multiview.tiles.map { it.channel })
        assertNull(multiview.tiles.firstNotNullOfOrNull { it.engine })
    }
}
