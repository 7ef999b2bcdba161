/*
 * Ingests a picked image as a background, turning any Throwable from ingestion into a null result.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import tv.own.owntv.ui.components.ingestBackgroundImage

internal fun ingestPickedBackground(file: File, destDir: File): String? = try {
    ingestBackgroundImage(file, destDir)
} catch (error: Throwable) {
    null // the current picture is kept
}
