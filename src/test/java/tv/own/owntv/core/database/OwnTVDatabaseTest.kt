/*
 * Exercises the Room DAOs directly on a fresh in-memory database for each test, built with
 * main-thread queries allowed and closed afterwards. The history tests show how rows are keyed,
 * ordered and pruned against catalogue rows. The download test covers status queries and progress
 * updates, and the last test checks profile and source lookups. sql writes catalogue rows as raw
 * SQL, so the history joins have data without going through the catalogue's own DAOs.
 */
package tv.own.owntv.core.database

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.database.dao.UserDataExportRow
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType

@RunWith(RobolectricTestRunner::class)
class OwnTVDatabaseTest {
    private lateinit var db: OwnTVDatabase

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OwnTVDatabase::class.java)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun close() = db.close()

    private fun sql(statement: String) = db.openHelper.writableDatabase.execSQL(statement)

    @Test
    fun historyKeepsOneNewestFirstEntryPerItemAndClears() = runBlocking {
        val dao = db.historyDao()
        dao.record(WatchHistoryEntity(1, MediaType.LIVE, 10, watchedAt = 100))
        dao.record(WatchHistoryEntity(1, MediaType.MOVIE, 20, watchedAt = 300))
        dao.record(WatchHistoryEntity(1, MediaType.LIVE, 11, watchedAt = 200))
        dao.record(WatchHistoryEntity(2, MediaType.LIVE, 10, watchedAt = 900))
        // A row for (1, LIVE, 10) already exists, so insertIfAbsent keeps its watchedAt of 100;
        // the later read of 400 shows that 999 was never stored.
        dao.insertIfAbsent(WatchHistoryEntity(1, MediaType.LIVE, 10, watchedAt = 999))
        // bumpIfNewer only raises watchedAt. 250 is older than the movie's 300 and is ignored, 400
        // lifts live 10 from 100, and item 12 has no row, so none is created.
        dao.bumpIfNewer(1, MediaType.MOVIE, 20, watchedAt = 250)
        dao.bumpIfNewer(1, MediaType.LIVE, 10, watchedAt = 400)
        dao.bumpIfNewer(1, MediaType.LIVE, 12, watchedAt = 500)

        // Profile 1 ends with live 10 at 400, movie 20 at 300 and live 11 at 200: one row per
        // item, newest first.
        assertEquals(listOf(10L, 20L, 11L), dao.getForProfile(1).map { it.itemId })
        assertEquals(400L, dao.watchedAt(1, MediaType.LIVE, 10))
        assertEquals(300L, dao.watchedAt(1, MediaType.MOVIE, 20))
        assertEquals(10L, dao.observeMostRecent(1).first()?.itemId)
        assertEquals(20L, dao.observeMostRecentOfType(1, MediaType.MOVIE).first()?.itemId)
        assertEquals(2, dao.count(1, MediaType.LIVE).first())

        // A row stamped exactly 400 is not older than 400, so it stays.
        dao.removeIfOlderThan(1, MediaType.LIVE, 10, at = 400)
        assertTrue(dao.exists(1, MediaType.LIVE, 10))
        dao.clearType(1, MediaType.LIVE)
        assertEquals(listOf(20L), dao.getForProfile(1).map { it.itemId })
        dao.clear(1)
        assertTrue(dao.getForProfile(1).isEmpty())
        // clear works per profile, so profile 2's row survives.
        assertEquals(listOf(2L), dao.getAllOnce().map { it.profileId })
    }

    @Test
    fun historyOrphansAndExportFollowTheCatalog() = runBlocking {
        val dao = db.historyDao()
        // Source 5's catalogue holds channel 10 and episode 31 of series 30; episode 32 and movie
        // 20 have no catalogue rows.
        sql("INSERT INTO channels (id, sourceId, name, catchup) VALUES (10, 5, 'News', 0)")
        sql("INSERT INTO series (id, sourceId, name) VALUES (30, 5, 'Show')")
        sql("INSERT INTO episodes (id, seriesId, seasonNumber, episodeNumber, name) VALUES (31, 30, 1, 1, 'Pilot')")
        dao.record(WatchHistoryEntity(1, MediaType.LIVE, 10, watchedAt = 100))
        dao.record(WatchHistoryEntity(1, MediaType.SERIES, 31, watchedAt = 200, seriesId = 30))
        dao.record(WatchHistoryEntity(1, MediaType.SERIES, 32, watchedAt = 300, seriesId = 30))
        dao.record(WatchHistoryEntity(1, MediaType.MOVIE, 20, watchedAt = 400))

        // Episode 32 is listed although no episode row exists, because the lookup goes by the
        // history row's seriesId, newest first.
        assertEquals(listOf(32L, 31L), dao.episodeIdsInHistory(1, 30))
        // The export for source 5 takes series rows by their series and live rows by their
        // channel, newest first; movie 20 matches nothing in source 5 and is left out.
        assertEquals(
            listOf(
                UserDataExportRow(1, MediaType.SERIES, 32, 300),
                UserDataExportRow(1, MediaType.SERIES, 31, 200),
                UserDataExportRow(1, MediaType.LIVE, 10, 100),
            ),
            dao.exportRowsForSource(5),
        )
        // purgeSnapshotOrphan deletes the named row only when its item is missing from the
        // catalogue: channel 10 exists and stays, movie 20 does not and goes.
        dao.purgeSnapshotOrphan(1, MediaType.LIVE, 10)
        dao.purgeSnapshotOrphan(1, MediaType.MOVIE, 20)
        assertTrue(dao.exists(1, MediaType.LIVE, 10))
        assertFalse(dao.exists(1, MediaType.MOVIE, 20))
        // purgeOrphans removes every such row in one call, which here is episode 32.
        dao.purgeOrphans()
        assertEquals(listOf(31L, 10L), dao.getForProfile(1).map { it.itemId })
        dao.removeSeriesEpisodes(1, 30)
        assertEquals(listOf(10L), dao.getForProfile(1).map { it.itemId })
    }

    @Test
    fun downloadsByStatusAndProgress() = runBlocking {
        val dao = db.downloadDao()
        // upsert returns the row id; an entity built without a status is stored as QUEUED, as
        // byStatus below shows.
        val queued = dao.upsert(DownloadEntity(profileId = 1, mediaType = MediaType.MOVIE, itemId = 20))
        val running = dao.upsert(
            DownloadEntity(profileId = 1, mediaType = MediaType.SERIES, itemId = 31, seriesId = 30, status = DownloadStatus.RUNNING),
        )
        dao.upsert(DownloadEntity(profileId = 2, mediaType = MediaType.MOVIE, itemId = 21, status = DownloadStatus.COMPLETED))

        assertEquals(listOf(queued), dao.byStatus(DownloadStatus.QUEUED).map { it.id })
        // pending covers both the queued and the running download, but not profile 2's completed
        // one.
        assertEquals(listOf(queued, running), dao.pending().map { it.id })
        assertEquals(listOf(running), dao.observeForSeries(30).first().map { it.id })
        assertEquals(2, dao.count(1).first())

        dao.updateProgress(running, DownloadStatus.FAILED, 50, 100, 7, DownloadReason.HTTP_ERROR, 404)
        val failed = dao.getById(running)!!
        assertEquals(listOf(DownloadStatus.FAILED, 50L, 100L, 7L, DownloadReason.HTTP_ERROR, 404),
            listOf(failed.status, failed.bytesDownloaded, failed.totalBytes, failed.updatedAt, failed.reason, failed.httpCode))
        // Upserting an existing row returns that row's id instead of adding a new row.
        assertEquals(running, dao.upsert(failed.copy(status = DownloadStatus.QUEUED)))
        assertEquals(listOf(queued, running), dao.byStatus(DownloadStatus.QUEUED).map { it.id })
        dao.delete(failed)
        assertNull(dao.getById(running))
        assertEquals(listOf(queued), dao.observeForProfile(1).first().map { it.id })
    }

    @Test
    fun profilesAndSourcesById() = runBlocking {
        val profileId = db.profileDao().insert(ProfileEntity(name = "Ana"))
        assertEquals("Ana", db.profileDao().getById(profileId)?.name)
        // An id with no row gives null, not an exception.
        assertNull(db.profileDao().getById(profileId + 1))

        val sources = db.sourceDao()
        val id = sources.insert(SourceEntity(name = "Home", url = "http://a", type = SourceType.XTREAM, createdAt = 5))
        sources.insert(SourceEntity(name = "List", url = "http://b", type = SourceType.M3U, createdAt = 6))
        sources.update(sources.getById(id)!!.copy(url = "http://c", userAgent = "UA"))
        val updated = sources.getById(id)!!
        assertEquals(listOf("http://c", "UA", SourceType.XTREAM), listOf(updated.url, updated.userAgent, updated.type))
        assertEquals(listOf("Home", "List"), sources.getAllOnce().map { it.name })
    }
}
