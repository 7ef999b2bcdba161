/*
 * The playback error log: the player appends one line per failed stream to a file in the app's
 * files, as "<epoch ms>\t<title>\t<url>\t<message>". More counts, lists and clears it.
 */
package tv.own.owntv.features.more

import android.content.Context
import java.io.File

/** One failed stream of the log. */
data class PlaybackError(val at: Long, val title: String, val url: String, val message: String)

internal val Context.errorLogFile: File get() = File(filesDir, "playback_errors.log")

/** How many failed streams the log holds. Reads the file: call it off the main thread. */
fun Context.errorLogCount(): Int = readErrorLog().size

/** The log's entries, newest first; lines that are not in the log's format are skipped. */
fun Context.readErrorLog(): List<PlaybackError> {
    val file = errorLogFile
    if (!file.exists()) return emptyList()
    return file.readLines().mapNotNull { line ->
        val parts = line.split('\t', limit = 4)
        val at = parts.firstOrNull()?.toLongOrNull() ?: return@mapNotNull null
        if (parts.size < 4) return@mapNotNull null
        PlaybackError(at, parts[1], parts[2], parts[3])
    }.sortedByDescending { it.at }
}

fun Context.clearErrorLog() {
    errorLogFile.delete()
}
