/*
 * Runs SourceImporter against the local provider stub, which serves Xtream, M3U and portal logins
 * from one TSV file. It uses an in-memory Room database, a real SettingsRepository, and a
 * WorkManager set up so that queued work is recorded but never executed. Each test imports one or
 * more sources, then reads the catalogue, guide and queued work back from the database and
 * WorkManager. Further tests cover how refusals map to SetupFailure values, cancelling mid-import,
 * unique-work naming in the sync schedulers, and two callers racing to create one guide row in
 * EpgSourceStore.
 */
package tv.own.owntv.core.setup

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.core.setup.SourceImporter.SetupFailure
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.sync.work.EpgSyncScheduler
import tv.own.owntv.stubs.ProviderStub

@RunWith(RobolectricTestRunner::class)
class SourceImporterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var stub: ProviderStub
    private lateinit var db: OwnTVDatabase
    private lateinit var settings: SettingsRepository
    private lateinit var store: EpgSourceStore
    private lateinit var epg: EpgRepository

    @Before
    fun setUp() {
        // Queued work is recorded, in order on one thread, but never run: the workers' executor drops it.
        if (!WorkManagerImpl.isInitialized()) {
            // WorkManager can be initialized only once per process and throws on a second attempt,
            // so later tests reuse the first configuration.
            WorkManager.initialize(context, Configuration.Builder().setExecutor {}.setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        }
        // Each test starts its own stub on a free port and opens its own database.
        stub = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
        db = Room.inMemoryDatabaseBuilder(context, OwnTVDatabase::class.java).build()
        settings = SettingsRepository(context)
        store = EpgSourceStore(db.epgSourceDao())
        epg = EpgRepository(db, store)
    }

    @After
    fun tearDown() {
        stub.stop()
        db.close()
    }

    /**
     * The cancellation test passes a ProviderHttp with a short timeout; every other test uses the
     * default.
     */
    private fun importer(http: ProviderHttp = ProviderHttp()) =
        SourceImporter(db, store, settings, CatalogSyncScheduler(context), http)

    /**
     * The defaults are the demo account the stub accepts; tests swap in other users or passwords
     * to provoke refusals.
     */
    private fun xtream(password: String = "demo-pass", user: String = "demo") = SourceEntity(
        name = "Demo", url = stub.baseUrl(), type = SourceType.XTREAM, createdAt = 0,
        username = user, password = password,
    )

    @Test
    fun xtreamImportStoresCatalogueGuideAndRefresh() = runBlocking {
        val importer = importer()
        // syncVod = false leaves movies out, and guideAutoRefresh = true is the flag under which
        // the guide gets the automatic refresh checked below; !! fails the test if import returns
        // null.
        val id = importer.import(1, xtream().copy(refresh = PlaylistRefresh.HOURS_12, syncVod = false), guideAutoRefresh = true)!!

        val success = importer.state.value as ImportState.Success
        assertEquals(SourceImporter.ImportCounts(3, 0, 1, 3, 30), success.counts)
        // The skipped movies are reported in remainder instead of being imported.
        assertEquals(listOf(MediaType.MOVIE), success.remainder)
        assertEquals(listOf(id), SourceRepository(db.sourceDao()).observeSources(1).first().map { it.id })
        val catalog = db.catalogDao()
        val channels = catalog.channels(id)
        assertEquals(listOf("Morning News", "World Report", "Football Live"), channels.map { it.name })
        // Stream URLs are built from the base URL, the stream type, the username, the password and
        // the stream id.
        assertEquals("${stub.baseUrl()}/live/demo/demo-pass/101.ts", channels[0].streamUrl)
        val live = db.categoryDao().getForSource(id, MediaType.LIVE)
        // Maps each channel's categoryId to the name of the live category with that id.
        assertEquals(listOf("News", "News", "Sports"), channels.map { c -> live.first { it.id == c.categoryId }.name })
        assertTrue(catalog.movies(id).isEmpty())
        val series = catalog.series(id).single()
        assertEquals("Drama", series.categoryName)
        val episodes = catalog.episodes(series.id)
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), episodes.map { it.seasonNumber to it.episodeNumber })
        assertEquals("${stub.baseUrl()}/series/demo/demo-pass/403.mp4", episodes[2].streamUrl)

        val guide = store.getAll().single()
        // The guide row's address is the one EpgRepository derives for this source.
        assertEquals(epg.guideUrls(db.sourceDao().getById(id)!!).single(), guide.url)
        assertEquals(EpgAutoRefresh.HOURS_12, settings.epgAutoRefresh.value[guide.id]?.auto)
        // Exactly one refresh job is queued under the source's unique refresh name.
        val refresh = WorkManager.getInstance(context).getWorkInfosForUniqueWork(CatalogSyncScheduler.refreshName(id)).get()
        assertEquals(1, refresh.size)
    }

    @Test
    fun guideGivesTheProgrammeOnAirAndTheNextOne() = runBlocking {
        val importer = importer()
        val xtreamId = importer.import(1, xtream())!!
        val news = db.catalogDao().channels(xtreamId).first()
        // nowNext reads the guide that the import stored for this channel.
        val stored = epg.nowNext(news.id)!!
        val now = System.currentTimeMillis()
        assertEquals("Morning Headlines", stored.now!!.title)
        // The check uses the real current time, so the stub's programme times must lie around now
        // for the on-air programme to span it.
        assertTrue(stored.now!!.startMs <= now && now < stored.now!!.stopMs)
        // The next programme starts exactly when the current one stops.
        assertEquals("Business Hour" to stored.now!!.stopMs, stored.next!!.title to stored.next!!.startMs)
        assertEquals("The day's main stories.", stored.now!!.description)

        // A portal has no guide feed here, so the channel asks the portal's short guide.
        val portalId = importer.import(1, portal())!!
        // The last portal channel is the one whose short guide is checked below.
        val sport = db.catalogDao().channels(portalId).last()
        val short = epg.nowNext(sport.id)!!
        assertEquals("Match Day" to "Goals Round-up", short.now!!.title to short.next!!.title)
    }

    @Test
    fun m3uImportStoresChannelsMoviesAndTheHeaderGuide() = runBlocking {
        val importer = importer()
        val url = "${stub.baseUrl()}/get.php?username=demo&password=demo-pass&type=m3u_plus"
        val id = importer.import(1, SourceEntity(name = "List", url = url, type = SourceType.M3U, createdAt = 0))!!

        // The M3U list gives 3 channels, 2 movies and no series or episodes.
        assertEquals(SourceImporter.ImportCounts(3, 2, 0, 0, 30), (importer.state.value as ImportState.Success).counts)
        val source = db.sourceDao().getById(id)!!
        // The source's guide address comes from the playlist header, not from any field set on the
        // entity.
        assertEquals("${stub.baseUrl()}/xmltv.php?username=demo&password=demo-pass", source.epgUrl)
        val channels = db.catalogDao().channels(id)
        // The channels returned carry the numbers 1, 2 and 3 in that order.
        assertEquals(listOf(1, 2, 3), channels.map { it.number })
        assertEquals("football.live", channels[2].epgChannelId)
        assertEquals(listOf("News", "Sports"), db.categoryDao().getForSource(id, MediaType.LIVE).map { it.name })
        val movies = db.catalogDao().movies(id)
        assertEquals("${stub.baseUrl()}/movie/demo/demo-pass/202.mkv", movies[1].streamUrl)
        assertEquals(listOf("Films"), db.categoryDao().getForSource(id, MediaType.MOVIE).map { it.name })
    }

    private fun portal(mac: String = "00:1A:79:00:00:02", password: String = "viewer-pass") = SourceEntity(
        name = "Portal", url = "${stub.baseUrl()}/c/", type = SourceType.PORTAL, createdAt = 0,
        mac = mac, username = "viewer", password = password, serial = "SN1", deviceId = "DEV1",
    )

    @Test
    fun portalImportStoresChannelsMoviesAndSeasons() = runBlocking {
        val importer = importer()
        val id = importer.import(1, portal())!!

        // The portal gives 3 channels, 2 movies, and 1 series with 3 episodes.
        assertEquals(SourceImporter.ImportCounts(3, 2, 1, 3, 0), (importer.state.value as ImportState.Success).counts)
        val channels = db.catalogDao().channels(id)
        assertEquals("ffrt ${stub.baseUrl()}/portal-play/live/101", channels[0].streamUrl)
        assertEquals("news.one", channels[0].epgChannelId)
        val movies = db.catalogDao().movies(id)
        // Movie years are stored as numbers alongside the names.
        assertEquals(listOf("The Long Road" to 2021, "Night Harbour" to 2019), movies.map { it.name to it.year })
        val series = db.catalogDao().series(id).single()
        assertEquals("The Valley", series.name)
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), db.catalogDao().episodes(series.id).map { it.seasonNumber to it.episodeNumber })
    }

    @Test
    fun refusalsAreReportedAsTheSetupScreenShowsThem() = runBlocking {
        val importer = importer()
        // Each refusal must make import return null and leave the Failed state holding the reason.
        suspend fun failure(source: SourceEntity): SetupFailure {
            assertNull(importer.import(1, source))
            return (importer.state.value as ImportState.Failed).failure
        }
        val wrong = failure(xtream(password = "nope"))
        assertEquals(SetupFailure.WRONG_LOGIN, wrong)
        // displayText turns the failure into the message the setup screen shows, here in English.
        assertEquals("Wrong username or password.", displayText(wrong, context.resources))
        assertEquals(SetupFailure.ACCOUNT_INACTIVE, failure(xtream(user = "lapsed", password = "lapsed-pass")))
        assertEquals(SetupFailure.WRONG_LOGIN, failure(SourceEntity(name = "L", url = "${stub.baseUrl()}/get.php?username=demo&password=x", type = SourceType.M3U, createdAt = 0)))
        // A MAC the portal does not know gives PORTAL_REFUSED; a known MAC with a wrong password
        // gives WRONG_LOGIN.
        assertEquals(SetupFailure.PORTAL_REFUSED, failure(portal(mac = "00:1A:79:00:00:09")))
        assertEquals(SetupFailure.WRONG_LOGIN, failure(portal(password = "nope")))
        // Binding port 0 and closing the socket at once yields a local port where nothing listens,
        // so the connection is refused and reported as UNREACHABLE.
        assertEquals(SetupFailure.UNREACHABLE, failure(xtream().copy(url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")))
        // No refused import leaves a source row behind.
        assertTrue(db.sourceDao().getAllOnce().isEmpty())
    }

    @Test
    fun cancelledImportLeavesNoHalfSource() = runBlocking {
        // A guide server that accepts the connection and never answers keeps the import in its last step.
        ServerSocket(0).use { silent ->
            val importer = importer(ProviderHttp(timeoutMs = 1_000))
            val source = xtream().copy(epgUrl = "http://127.0.0.1:${silent.localPort}/guide.xml")
            // The import runs on the IO dispatcher, which keeps this coroutine free to watch
            // progress and cancel.
            val run = async(Dispatchers.IO) { importer.import(1, source) }
            withTimeout(10_000) { importer.progress.first { it?.step == ImportStage.Step.GUIDE } }
            // Cancelling during the guide step must reset the state to Idle at once and make
            // import return null.
            importer.cancel()
            assertEquals(ImportState.Idle, importer.state.value)
            assertNull(run.await())
        }
        assertEquals(ImportState.Idle, importer().state.value)
        // After the cancel, no source row and no channels under source id 1 remain.
        assertTrue(db.sourceDao().getAllOnce().isEmpty())
        assertTrue(db.catalogDao().channels(1).isEmpty())
    }

    @Test
    fun syncsAreQueuedByNameAndPolicy() {
        val work = WorkManager.getInstance(context)
        val guides = EpgSyncScheduler(context)
        guides.enqueueSync(7, source = "panel_provider_guide", policy = ExistingWorkPolicy.KEEP)
        val first = work.getWorkInfosForUniqueWork(EpgSyncScheduler.syncName(7)).get().single().id
        guides.enqueueSync(7, source = "panel_guide_interval", policy = ExistingWorkPolicy.KEEP)
        // KEEP leaves the first job in place when the same name is queued again, so its id is
        // unchanged; syncName(7) is the literal epg-sync-7 used here.
        assertEquals(first, work.getWorkInfosForUniqueWork("epg-sync-7").get().single().id)
        guides.enqueueSync(7, "panel_address_change", policy = ExistingWorkPolicy.REPLACE)
        // REPLACE cancels the earlier job, so no unfinished job with its id remains under the
        // name.
        assertTrue(work.getWorkInfosForUniqueWork("epg-sync-7").get().none { it.id == first && !it.state.isFinished })

        CatalogSyncScheduler(context).enqueueSync(3, "panel_address_change", SyncContentTypes(vod = false), policy = ExistingWorkPolicy.REPLACE)
        val catalog = work.getWorkInfosForUniqueWork("catalog-sync-3").get().single()
        // The reason string passed to enqueueSync is added as a tag on the queued work.
        assertTrue("panel_address_change" in catalog.tags)
    }

    @Test
    fun twoConcurrentEnsuresOfOneGuideShareItsRow() = runBlocking {
        // Both callers look the address up (and find nothing) before either makes the row.
        val dao = db.epgSourceDao()
        // The first two getByUrl calls each count down and then wait up to 5 seconds for the
        // other, so both lookups miss before either one inserts.
        val bothLooked = CountDownLatch(2)
        val racing = EpgSourceStore(object : EpgSourceDao by dao {
            override suspend fun getByUrl(url: String) = dao.getByUrl(url).also {
                if (bothLooked.count > 0) { bothLooked.countDown(); bothLooked.await(5, TimeUnit.SECONDS) }
            }
        })
        // Two names ask for the same address at the same time.
        val (a, b) = listOf("Demo", "Panel")
            .map { async(Dispatchers.IO) { racing.ensure(it, "http://guide.invalid/xmltv.php", null) } }.awaitAll()
        // Both callers get the same guide id, and the store holds only that one row.
        assertEquals(a, b)
        assertEquals(listOf(a), store.getAll())
    }
}
