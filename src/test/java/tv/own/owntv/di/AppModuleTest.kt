/*
 * Checks the app's Koin graph, as started by the running app and read from the global context. The
 * settings repository comes back as one shared instance, and the DAOs and feature objects resolve
 * without throwing. The history DAO handed out depends on the record-watching setting. The
 * database taken from the graph is closed after each test.
 */
package tv.own.owntv.di

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.features.search.SearchViewModel

@RunWith(RobolectricTestRunner::class)
class AppModuleTest {
    // The app (OwnTVApp) has started Koin with its module.
    private val koin = GlobalContext.get()

    @After
    fun close() = koin.get<OwnTVDatabase>().close()

    @Test
    fun handsOutTheDatabaseItsDaosAndTheSettings() {
        // Two lookups give the same instance, so a setting written through one lookup is seen by
        // later lookups, which the second test relies on.
        assertSame(koin.get<SettingsRepository>(), koin.get<SettingsRepository>())
        koin.get<SourceDao>()
        koin.get<ProfileDao>()
        koin.get<SourceImporter>()
        koin.get<EpgRepository>()
        koin.get<SearchViewModel>()
        // At this point the test expects record watching to be on, so the graph hands out the
        // writing history DAO rather than the NoNewHistory wrapper.
        assertTrue(koin.get<HistoryDao>() !is NoNewHistory)
        // The app's download store starts no download, whichever profile is active.
        assertTrue(koin.get<DownloadDao>() is NoContentDownloads)
    }

    @Test
    fun historyIsReadOnlyWithRecordWatchingOff() = runBlocking {
        // The HistoryDao is looked up only after the setting is written, so the DAO type follows
        // the setting at lookup time.
        koin.get<SettingsRepository>().setRecordWatchingEnabled(false)
        assertTrue(koin.get<HistoryDao>() is NoNewHistory)
    }
}
