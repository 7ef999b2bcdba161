/*
 * Ingests a picked image as a background, then removes the picked source whether or not ingestion
 * worked.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import tv.own.owntv.ui.components.ingestBackgroundImage

/**
 * Converts a picked image to a background and then deletes the source file.
 * Returns the stored path, or null if the conversion failed.
 */
internal fun ingestPickedBackgroundAndDelete(file: File, destDir: File): String? {
    val path = try {
        ingestBackgroundImage(file, destDir)
    } catch (error: Throwable) {
        null
    }
    // Guarded on its own, so a failed delete never discards a good path.
    try {
        file.delete()
    } catch (error: Throwable) {
        // Best-effort cleanup of the source file.
    }
    return path
}
