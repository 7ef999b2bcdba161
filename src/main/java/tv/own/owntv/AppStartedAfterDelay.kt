/*
 * Signals app start to the sports repository in the Koin root scope after a fixed wait.
 */
package tv.own.owntv

import kotlinx.coroutines.delay
import org.koin.core.context.GlobalContext
import tv.own.owntv.core.sports.SportsRepository

/** Waits 15 seconds, then tells the sports repository the app has started; failures are ignored. */
suspend fun appStartedAfterDelay() {
    // Cancellation during this wait is thrown outside runCatching, so appStarted is never called.
    delay(15_000L)
    runCatching { GlobalContext.get().scopeRegistry.rootScope.get<SportsRepository>().appStarted() }
}
