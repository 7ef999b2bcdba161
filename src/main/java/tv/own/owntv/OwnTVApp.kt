package tv.own.owntv

import android.app.Application
import androidx.work.Configuration
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import tv.own.owntv.di.appModule

/** The application: starts Koin with the app's module, and gives WorkManager its configuration. */
class OwnTVApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // A process runs one application; a host that makes a new one (as Robolectric does for
        // each test) gets a Koin of its own.
        stopKoin()
        startKoin {
            androidContext(this@OwnTVApp)
            modules(appModule)
        }
    }
}
