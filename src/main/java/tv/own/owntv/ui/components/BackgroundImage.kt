package tv.own.owntv.ui.components

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

private const val BACKGROUND_PREFIX = "background_"

/**
 * Stores a picked image as the app background: checks that [file] is an image, copies it into
 * [destDir] and removes the backgrounds stored there before. Blocking; call it off the main
 * thread. Returns the copy's path; throws [IOException] if [file] is not a readable image.
 */
fun ingestBackgroundImage(file: File, destDir: File): String {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: ${file.name}")
    destDir.mkdirs()
    // A new name each time, so image caches keyed on the path never show the old picture.
    val extension = file.extension.lowercase().ifEmpty { "img" }
    val target = File(destDir, "$BACKGROUND_PREFIX${System.currentTimeMillis()}.$extension")
    file.copyTo(target, overwrite = true)
    destDir.listFiles()?.filter { it.name.startsWith(BACKGROUND_PREFIX) && it != target }?.forEach { it.delete() }
    return target.absolutePath
}
