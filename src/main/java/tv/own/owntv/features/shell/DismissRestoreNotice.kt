/*
 * Single suspend entry point that dismisses the restore notice by handing the marker clearing to
 * the settings repository.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.settings.SettingsRepository

/**
 * Dismisses the restore notice by clearing the restore marker.
 */
internal suspend fun dismissRestoreNotice(
    restoreSettings: SettingsRepository,
) {
    restoreSettings.clearRestoreMarker()
}
