/*
 * Tests the two read-only wrappers over a fresh in-memory Room database. NoContentDownloads and
 * NoNewHistory are each built around the real DAO. Writes made through a wrapper are checked
 * against the real DAO to see whether they reached the table, while reads, failures, completions
 * and removals are shown to pass through.
 */
package tv.own.owntv.di

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType

@RunWith(RobolectricTestRunner::class)
class ReadOnlyDaosTest {
    private lateinit var db: OwnTVDatabase

    @Before
    fun open() {
        // The database is in memory, so each test starts from empty tables. Main-thread queries
        // are allowed so that DAO calls made straight from the test thread aren't refused by Room.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OwnTVDatabase::class.java)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun close() = db.close()

    @Test
    fun noContentDownloadsDropsOnlyActiveWrites() = runBlocking {
        val store = db.downloadDao()
        // The paused row is written through the real store before the wrapper exists, so it is a
        // genuine row whose later updates can be checked.
        val paused = store.upsert(DownloadEntity(profileId = 1, mediaType = MediaType.MOVIE, itemId = 20, status = DownloadStatus.PAUSED))
        val dao = NoContentDownloads(store)

        // A new row with the default status, written through the wrapper, still reports its id 7,
        // but getById on the real store shows nothing was stored.
        assertEquals(7L, dao.upsert(DownloadEntity(id = 7, profileId = 1, mediaType = MediaType.MOVIE, itemId = 21)))
        assertNull(store.getById(7))
        // Moving the paused row to RUNNING with 10 of 100 bytes is dropped: the status stays
        // PAUSED and bytesDownloaded stays 0.
        dao.updateProgress(paused, DownloadStatus.RUNNING, 10, 100, 1, DownloadReason.NONE, 200)
        assertEquals(DownloadStatus.PAUSED, dao.getById(paused)?.status)
        assertEquals(0L, dao.getById(paused)?.bytesDownloaded)

        // A FAILED update for the same row passes through to the store, unlike the RUNNING one
        // above.
        dao.updateProgress(paused, DownloadStatus.FAILED, 10, 100, 1, DownloadReason.NETWORK, null)
        assertEquals(DownloadStatus.FAILED, store.getById(paused)?.status)
        // A row that is already COMPLETED is stored through the wrapper, and observeForProfile
        // through the wrapper lists both the failed row and the completed one.
        val done = dao.upsert(DownloadEntity(profileId = 1, mediaType = MediaType.MOVIE, itemId = 22, status = DownloadStatus.COMPLETED))
        assertEquals(listOf(paused, done), dao.observeForProfile(1).first().map { it.id })
        // Deleting through the wrapper reaches the store and leaves only the completed row.
        dao.delete(store.getById(paused)!!)
        assertEquals(listOf(done), store.observeForProfile(1).first().map { it.id })
    }

    @Test
    fun noNewHistoryWritesNothingButStillRemoves() = runBlocking {
        val store = db.historyDao()
        // Two entries are recorded straight into the store: LIVE item 10 at 100 and MOVIE item 20
        // at 200.
        store.record(WatchHistoryEntity(1, MediaType.LIVE, 10, watchedAt = 100))
        store.record(WatchHistoryEntity(1, MediaType.MOVIE, 20, watchedAt = 200))
        val dao = NoNewHistory(store)

        // Three write paths go through the wrapper: a new record, a conditional insert, and a bump
        // of the existing item 10 to 300. None of them should change the table.
        dao.record(WatchHistoryEntity(1, MediaType.LIVE, 11, watchedAt = 300))
        dao.insertIfAbsent(WatchHistoryEntity(1, MediaType.LIVE, 12, watchedAt = 300))
        dao.bumpIfNewer(1, MediaType.LIVE, 10, watchedAt = 300)
        // Only the two original items remain, item 20 first. Item 10 keeps watchedAt 100, so the
        // bump was dropped.
        assertEquals(listOf(20L, 10L), dao.getForProfile(1).map { it.itemId })
        assertEquals(100L, dao.watchedAt(1, MediaType.LIVE, 10))

        // Removal and clearing through the wrapper both reach the store.
        dao.remove(1, MediaType.MOVIE, 20)
        assertEquals(listOf(10L), store.getForProfile(1).map { it.itemId })
        dao.clear(1)
        assertTrue(store.getForProfile(1).isEmpty())
    }
}
