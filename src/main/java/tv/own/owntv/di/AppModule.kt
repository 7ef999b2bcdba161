/*
 * Builds the Koin module that wires the app together, and Koin resolves each definition only when
 * it is first asked for, so the order of definitions does not matter. A `single` gives one shared
 * instance for the whole app. A `factory` gives a new instance on every injection. The database is
 * the one shared root, and every DAO definition calls back into it. Two DAO definitions wrap the
 * real DAO. The `HistoryDao` wrapper depends on a setting at the moment it is resolved, and the
 * `DownloadDao` wrapper is always applied. The remaining definitions are services and view models
 * whose constructor arguments Koin matches by type.
 */
package tv.own.owntv.di

import androidx.room.Room
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.LocalSync
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.features.more.MoreCountsViewModel
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.features.subtitles.SubtitleService
import tv.own.owntv.core.content.SearchReader
import tv.own.owntv.core.customize.CustomizeStore
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.sync.work.EpgSyncScheduler
import tv.own.owntv.core.update.UpdateManager
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.core.home.TrendingSource
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.profiles.ProfileGateSessionViewModel
import tv.own.owntv.features.profiles.ProfilesViewModel
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.shell.ShellViewModel
import tv.own.owntv.features.setup.DisplaySizeViewModel
import tv.own.owntv.features.setup.PanelProviderGuides
import tv.own.owntv.features.setup.PanelProviderSync
import tv.own.owntv.features.setup.SetupViewModel
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.sports.SportsViewModel
import tv.own.owntv.player.ExoPlaybackEngine
import tv.own.owntv.player.HeroPreviewEngine
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngines
import tv.own.owntv.player.PlaybackSession
import tv.own.owntv.player.SleepTimer

/** The app's Koin definitions: the database and its DAOs, the settings and the app-wide services. */
val appModule = module {
    // Built once and shared. Every DAO definition below reads from this one Room instance, so all
    // screens and services work on the same database file.
    single { Room.databaseBuilder(androidContext(), OwnTVDatabase::class.java, "owntv.db").build() }
    single { SettingsRepository(androidContext()) }
    single { LocaleStore(androidContext()) }
    // Each injection asks the single database for this DAO again, so no DAO needs its own lifetime
    // here.
    factory { get<OwnTVDatabase>().categoryDao() }
    factory { get<OwnTVDatabase>().profileDao() }
    factory { get<OwnTVDatabase>().sourceDao() }
    factory { get<OwnTVDatabase>().catalogDao() }
    // The store takes its DAO straight from the database rather than through a DAO definition.
    single { EpgSourceStore(get<OwnTVDatabase>().epgSourceDao()) }
    single { SourceRepository(get()) }
    single { EpgRepository(get(), get()) }
    single { CatalogSyncScheduler(androidContext()) }
    single { EpgSyncScheduler(androidContext()) }
    // Koin matches each `get()` by the constructor's parameter type, so changing a parameter's
    // type changes which definition is supplied.
    single { SourceImporter(get(), get(), get(), get()) }
    single { SearchReader(get()) }
    single { MetadataRepository(androidContext(), get(), get()) }
    // The history DAO here comes straight from the database. It bypasses the `HistoryDao` factory
    // below, so the backup always gets the plain DAO, whatever the record-watching setting says.
    single { BackupManager(get(), get(), get<OwnTVDatabase>().historyDao(), get(), get()) }
    single { PanelProviderSync(androidContext(), get(), get(), get(), get(), get(), get()) }
    single { PanelProviderGuides(get(), get(), get(), get(), get()) }
    // `viewModelOf` resolves every constructor parameter by type, as the explicit `get()` calls do
    // elsewhere.
    viewModelOf(::SetupViewModel)
    viewModelOf(::DisplaySizeViewModel)
    // With record-watching off, what is played adds nothing to the history.
    factory<HistoryDao> {
        val history = get<OwnTVDatabase>().historyDao()
        // The setting is read once, when this definition is resolved. An object that got the plain
        // DAO while recording was on keeps it after the setting is switched off. Any single that
        // injects `HistoryDao` keeps whichever variant it got at creation.
        if (get<SettingsRepository>().recordWatchingEnabled.value) history else NoNewHistory(history)
    }
    // The app's download store: existing downloads stay readable and removable, none is newly started.
    factory<DownloadDao> { NoContentDownloads(get<OwnTVDatabase>().downloadDao()) }
    viewModel { ProfilesViewModel(get(), get()) }
    viewModel { ProfileGateSessionViewModel() }
    // The view model is built by `SearchViewModelFactory` from this scope and the definition's
    // parameters (`it`), then cast to `SearchViewModel`.
    viewModel { SearchViewModelFactory()(this, it) as SearchViewModel }
    single { ReminderManager(androidContext(), get<OwnTVDatabase>().reminderDao()) }
    single { SportsRepository(get()) }
    single { SportsPlayback(get(), get(), get()) }
    viewModel { SportsViewModel(get(), get(), get(), androidContext()) }
    single { UpdateManager(androidContext(), get()) }
    factory { get<OwnTVDatabase>().favoriteDao() }
    factory { get<OwnTVDatabase>().libraryDao() }
    factory { get<OwnTVDatabase>().subtitleDao() }
    single { LocalSync(androidContext(), get()) }
    // This is a factory, so each screen that injects a `DownloadManager` gets its own instance.
    // Any state the manager holds is not shared between injections.
    factory { DownloadManager(androidContext(), get(), get()) }
    single { SubtitleService(androidContext(), get(), get(), get()) }
    viewModel { MoreCountsViewModel(get(), get(), get(), get(), get()) }
    viewModel { SettingsViewModel(get(), get(), get(), get(), get()) }
    // The player is a single, so every screen that injects it, the downloads screen included,
    // drives the same instance.
    single { OwnTVPlayer(androidContext(), get(), get(), get()) }
    single { SubtitleController(get()) }
    single { LivePreviewEngine(androidContext()) }
    single { HeroPreviewEngine(androidContext()) }
    single { OpenStreamRegistry(get()) }
    single { LiveEnginePool(androidContext(), get()) }
    single { MpvPlaybackEngine(androidContext()) }
    // The `ExoPlaybackEngine` is constructed inline. It exists only inside this `PlaybackEngines`
    // and has no definition of its own to inject.
    single { PlaybackEngines(ExoPlaybackEngine(androidContext()), get()) }
    single { WatchSession(get()) }
    single { SleepTimer() }
    single { PlaybackSession() }
    // Six dependencies, each matched by type.
    viewModel { LiveViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { EpgViewModel(get(), get(), get(), get()) }
    single { CustomizeStore(androidContext()) }
    // The series view model gets the application context plus seven injected dependencies.
    viewModel { SeriesViewModel(androidContext(), get(), get(), get(), get(), get(), get(), get()) }
    single { TrendingSource(get()) }
    viewModel { HomeViewModel(get(), get(), get(), get(), get()) }
    viewModel { MovieViewModel(get(), get(), get(), get()) }
    // Seven arguments, each resolved by its parameter type.
    viewModel { ShellViewModel(get(), get(), get(), get(), get(), get(), get()) }
}
