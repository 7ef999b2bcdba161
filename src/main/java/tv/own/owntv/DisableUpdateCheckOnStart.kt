/*
 * Saves false as the update-check-on-start setting; lookup or save errors reach the caller.
 */
package tv.own.owntv

import org.koin.core.context.GlobalContext
import tv.own.owntv.core.settings.SettingsRepository

/** Turns off the update check on start. */
suspend fun disableUpdateCheckOnStart() {
    GlobalContext.get().scopeRegistry.rootScope.get<SettingsRepository>()
        .setUpdateCheckOnStart(false)
}
