package tv.own.owntv.player

import android.content.Context
import java.io.File

/** The playback error log: one line per failed stream, `<epoch ms>\t<title>\t<url>\t<message>`. */
internal fun appendPlaybackError(context: Context, item: PlayItem, message: String, now: Long = System.currentTimeMillis()) {
    val clean = { text: String -> text.replace('\t', ' ').replace('\n', ' ') }
    File(context.filesDir, "playback_errors.log")
        .appendText("$now\t${clean(item.title)}\t${clean(item.url)}\t${clean(message)}\n")
}
