/*
 * Robolectric tests that drive OwnTVPlayer end to end against a provider server on a free local
 * port. Most tests import a source with SourceImporter, take a channel or film from CatalogDao and
 * play it. They then check the Exo engine, the MPVLib properties, the started activities,
 * SubtitleController, SleepTimer, the error log or LiveEnginePool. Every collaborator comes from
 * the global Koin context, so one must already be running when the class is built. JUnit builds a
 * new instance per test, so each test gets its own server and phase list.
 */
package tv.own.owntv.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import `is`.xyz.mpv.MPVLib
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.CatalogDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.player.ExoPlaybackEngine.Phase
import tv.own.owntv.stubs.ProviderStub

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val koin = GlobalContext.get()
    /**
     * Port 0 lets the system pick a free port, read back through baseUrl(). The data path is
     * relative to the working directory, which must be one level below the folder holding stubs.
     */
    private val stub = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val player = koin.get<OwnTVPlayer>()
    private val exo = koin.get<PlaybackEngines>().exo
    private val phases = mutableListOf<Phase>()

    @Before
    fun setUp() {
        // WorkManager throws if it is already initialized, so the call is wrapped in runCatching.
        // The executor drops every task it is given, so enqueued work never runs during a test.
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor {}.build()) }
        // Every phase change is kept, not just the last, so a test can see that PLAYING was
        // reached even after the engine has moved on.
        exo.onPhase = { phases += it }
    }

    @After
    fun tearDown() {
        exo.release()
        stub.stop()
        koin.get<OwnTVDatabase>().close()
    }

    /**
     * Imports the demo account and returns the new source id; !! fails the test if the import
     * gives null. Later tests build stream URLs by hand with these same credentials, or with a
     * wrong password.
     */
    private fun importSource(): Long = runBlocking {
        val source = SourceEntity(
            name = "Demo", url = stub.baseUrl(), type = SourceType.XTREAM, createdAt = 0,
            username = "demo", password = "demo-pass",
        )
        koin.get<SourceImporter>().import(1, source)!!
    }

    private fun ChannelEntity.item(sourceId: Long) = PlayItem(streamUrl!!, MediaType.LIVE, id, name, sourceId)

    /** Runs the main looper (ExoPlayer's application thread) while its playback and loading threads work. */
    private fun runUntil(done: () -> Boolean): Boolean {
        // The 20 s limit is wall-clock time. Each round moves Robolectric's main-looper clock by
        // 20 ms, then sleeps 5 ms of real time so the player's other threads can progress.
        // Returning false rather than throwing lets the caller's assertTrue fail the test.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    @Test
    fun aChannelAndAFilmOfAnImportedSourcePlay() {
        val sourceId = importSource()
        val catalog = koin.get<CatalogDao>()
        val channel = runBlocking { catalog.channels(sourceId).first() }
        val film = runBlocking { catalog.movies(sourceId).first() }
        val items = listOf(channel.item(sourceId), PlayItem(film.streamUrl!!, MediaType.MOVIE, film.id, film.name, sourceId))
        for (item in items) {
            // Cleared for each item, so the PLAYING check below is about this item and not the one
            // before.
            phases.clear()
            player.play(item)
            assertSame(exo, player.activeEngine)
            assertEquals(item.url, exo.playingUrl)
            assertEquals(item.type == MediaType.LIVE, player.isLiveContent())
            assertTrue(runUntil { player.positionMs() > 0 })
            assertTrue(Phase.PLAYING in phases)
            assertEquals(10_000L, player.durationMs())
            assertEquals(listOf("PCM", "Mono"), exo.streamChips.value)
        }
        player.stop()
        assertNull(player.current.value)
        assertEquals(Phase.IDLE, exo.phase.value)
    }

    @Test
    fun toggingTheVodEngineMovesTheFilmToMpvWhereItWas() {
        val sourceId = importSource()
        val film = runBlocking { koin.get<CatalogDao>().movies(sourceId).first() }
        player.play(PlayItem(film.streamUrl!!, MediaType.MOVIE, film.id, film.name, sourceId))
        assertTrue(runUntil { player.positionMs() > 0 })
        // Audio-only is entered before the switch, so the test can check that it carries over:
        // mpv's vid property "no" means no video track.
        player.enterAudioOnly()
        // Nothing idles the main looper between here and the check below, so the start position
        // handed to mpv must match exactly.
        val at = player.positionMs()
        player.toggleVodEngine()
        val mpv = koin.get<MpvPlaybackEngine>()
        assertSame(mpv, player.activeEngine)
        assertEquals(film.streamUrl, MPVLib.getPropertyString("path"))
        assertEquals(at, player.positionMs())
        assertEquals("no", MPVLib.getPropertyString("vid"))
        assertNull(exo.playingUrl)
    }

    @Test
    fun withTheExternalPlayerOnTheAddressGoesToAnotherApp() {
        // With the external-player setting on, play hands the URL to another app through an
        // ACTION_VIEW intent, which Robolectric records instead of launching. Nothing plays in the
        // app, and no current item is set.
        runBlocking { koin.get<SettingsRepository>().setExternalPlayer(true) }
        val item = PlayItem("${stub.baseUrl()}/live/demo/demo-pass/101.ts", MediaType.LIVE, 101, "Morning News")
        player.play(item)
        val intent = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to item.url, intent.action to intent.dataString)
        assertNull(exo.playingUrl)
        assertNull(player.current.value)
    }

    @Test
    fun aLocalSubtitleFileLoadsAndABadOneIsRefused() {
        val sourceId = importSource()
        val film = runBlocking { koin.get<CatalogDao>().movies(sourceId).first() }
        player.play(PlayItem(film.streamUrl!!, MediaType.MOVIE, film.id, film.name, sourceId))
        // Waits for PLAYING first, so the subtitle is added to media that is already loaded.
        assertTrue(runUntil { Phase.PLAYING in phases })
        val subtitles = koin.get<SubtitleController>()
        val good = File(context.cacheDir, "film.srt").apply {
            writeText("1\n00:00:01,000 --> 00:00:03,000\nThe road begins.\n\n2\n00:00:04,000 --> 00:00:06,000\nOver the pass.\n")
        }
        runBlocking { subtitles.applyLocal(good) }
        assertEquals(good, subtitles.active.value)
        // The film's media item is set again with the subtitle beside it.
        assertTrue(exo.subtitleUri!!.endsWith("/film.srt"))
        assertEquals(film.streamUrl, exo.playingUrl)

        val bad = File(context.cacheDir, "notes.srt").apply { writeText("Remember to buy milk.\n") }
        // The bad file has no cue numbers or timings. applyLocal is expected to throw, and the
        // good file stays active.
        assertTrue(runCatching { runBlocking { subtitles.applyLocal(bad) } }.isFailure)
        assertEquals(good, subtitles.active.value)
        subtitles.clear()
        assertNull(exo.subtitleUri)
    }

    @Test
    fun theSleepTimerStopsPlayback() {
        val sourceId = importSource()
        val channel = runBlocking { koin.get<CatalogDao>().channels(sourceId).first() }
        player.play(channel.item(sourceId))
        assertTrue(runUntil { Phase.PLAYING in phases })
        val timer = koin.get<SleepTimer>()
        timer.stopPlayback = player::stop
        // 30 × 60 000 = 1 800 000 ms. idleFor moves the main-looper clock, so the half hour passes
        // at once. After 29 minutes playback must still be on; after the 30th it must have
        // stopped, and endsAt is back to 0.
        timer.start(30 * 60_000L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertNotNull(player.current.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertNull(player.current.value)
        assertEquals(Phase.IDLE, exo.phase.value)
        assertEquals(0L, timer.endsAt.value)
    }

    @Test
    fun aFailingStreamWritesTheErrorLog() {
        // The wrong password makes the provider refuse the stream with HTTP 403, which the last
        // assertion looks for in the logged error text.
        val url = "${stub.baseUrl()}/movie/demo/wrong-pass/201.mp4"
        player.play(PlayItem(url, MediaType.MOVIE, 201, "The Long Road"))
        assertTrue(runUntil { exo.phase.value == Phase.ERROR })
        // single() requires exactly one log line. Its tab-separated fields are a positive number,
        // the item name, the URL and the error text; line[3] is also the failure message below.
        val line = File(context.filesDir, "playback_errors.log").readLines().single().split("\t")
        assertEquals(listOf("The Long Road", url), line.subList(1, 3))
        assertTrue(line[0].toLong() > 0)
        assertTrue(line[3], line[3].contains("403"))
    }

    @Test
    fun thePoolRefusesStreamsPastTheSourcesConnectionLimit() {
        // The stand-in's account allows one connection (max_connections in its user_info).
        val sourceId = importSource()
        val channels = runBlocking { koin.get<CatalogDao>().channels(sourceId) }
        val pool = koin.get<LiveEnginePool>()
        val registry = koin.get<OpenStreamRegistry>()
        // The main player's stream takes the account's only connection, so a preview tile for a
        // second channel is refused and the refusal time is recorded.
        player.play(channels[0].item(sourceId))
        assertNull(pool.acquire(channels[1].item(sourceId)))
        val refusedAt = registry.budgetRefusedAt.value
        assertTrue(refusedAt > 0)

        // Stopping the player frees the connection. The next acquire returns a tile already
        // LOADING that channel, and a third acquire is refused while the tile holds the connection
        // until it is released.
        player.stop()
        val tile = pool.acquire(channels[1].item(sourceId))!!
        assertEquals(channels[1].streamUrl, tile.current.value?.url)
        assertEquals(LivePreviewEngine.State.LOADING, tile.state.value)
        assertNull(pool.acquire(channels[2].item(sourceId)))
        pool.release(tile)
        assertEquals(LivePreviewEngine.State.IDLE, tile.state.value)
        assertNotNull(pool.acquire(channels[2].item(sourceId)))
    }
}
