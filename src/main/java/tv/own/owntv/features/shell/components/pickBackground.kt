/*
 * Runs ingestion on the IO dispatcher and saves a non-null path as the new background picture; no
 * source deletion happens here.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.features.settings.SettingsViewModel

internal suspend fun pickBackground(
    settingsVm: SettingsViewModel,
    file: File,
    destDir: File,
) {
    val path = withContext(Dispatchers.IO) {
        ingestPickedBackground(file, destDir)
    }
    if (path != null) settingsVm.setNewBackgroundPicture(path)
}
