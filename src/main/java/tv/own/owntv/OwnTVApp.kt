package tv.own.owntv

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import tv.own.owntv.di.appModule
import tv.own.owntv.features.setup.PanelProviderGuides
import tv.own.owntv.features.setup.PanelProviderSync

/** The application: starts Koin with the app's module, and gives WorkManager its configuration. */
class OwnTVApp : Application(), Configuration.Provider {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // A process runs one application; a host that makes a new one (as Robolectric does for
        // each test) gets a Koin of its own.
        stopKoin()
        val koin = startKoin {
            androidContext(this@OwnTVApp)
            modules(appModule)
        }.koin
        // The panel's servers and the provider guides are kept up to date for as long as the app runs.
        koin.get<PanelProviderSync>().start(appScope)
        koin.get<PanelProviderGuides>().start(appScope)
    }
}
