/*
 * Moves ingestion and source deletion onto the IO dispatcher, then hands any resulting path to the
 * settings view model.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.features.settings.SettingsViewModel

internal suspend fun pickBackgroundAndCleanUp(
    settingsVm: SettingsViewModel,
    file: File,
    destDir: File,
) {
    val path = withContext(Dispatchers.IO) {
        ingestPickedBackgroundAndDelete(file, destDir)
    }
    // On failure nothing is set.
    if (path != null) settingsVm.setNewBackgroundPicture(path)
}
