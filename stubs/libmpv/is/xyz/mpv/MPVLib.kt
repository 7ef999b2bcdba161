// Stand-in for libmpv's Android binding (MPVLib, with the native libmpv behind it), which is native
// and not served here. It is a renderer that draws nothing: it keeps the playlist, the address
// playing, the position and the pause state it is told, and answers the properties for them.
// Like the binding, it holds one mpv instance per process.
package `is`.xyz.mpv

import android.content.Context

object MPVLib {
    private val playlist = mutableListOf<String>()
    private var pos = -1
    private var timePos = 0.0
    private var paused = false
    private var vid = "auto"
    private val subtitles = mutableListOf<String>()
    private val options = mutableMapOf<String, String>()

    @JvmStatic fun create(context: Context) = destroy()

    @JvmStatic fun init() {}

    @JvmStatic fun destroy() {
        command(arrayOf("stop"))
        options.clear()
        vid = "auto"
    }

    @JvmStatic fun setOptionString(name: String, value: String): Int {
        options[name] = value
        return 0
    }

    /** The commands the app sends: loadfile, playlist-prev/-next, seek, cycle pause, sub-add/-remove, stop. */
    @JvmStatic fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                val url = cmd[1]
                val start = cmd.drop(2).firstOrNull { it.startsWith("start=") }?.substringAfter('=')?.toDoubleOrNull() ?: 0.0
                if (cmd.getOrNull(2) == "append") {
                    playlist += url
                } else {
                    playlist.clear()
                    playlist += url
                    go(0, start)
                }
            }
            "playlist-next" -> if (pos + 1 < playlist.size) go(pos + 1, 0.0)
            "playlist-prev" -> if (pos > 0) go(pos - 1, 0.0)
            "seek" -> timePos = ((if (cmd.getOrNull(2) == "absolute") 0.0 else timePos) + cmd[1].toDouble()).coerceAtLeast(0.0)
            "cycle" -> if (cmd.getOrNull(1) == "pause") paused = !paused
            "sub-add" -> subtitles += cmd[1]
            "sub-remove" -> subtitles.clear()
            "stop" -> {
                playlist.clear()
                pos = -1
                timePos = 0.0
                paused = false
                subtitles.clear()
            }
        }
    }

    private fun go(index: Int, start: Double) {
        pos = index
        timePos = start
        subtitles.clear()
    }

    @JvmStatic fun getPropertyInt(property: String): Int? = when (property) {
        "playlist-pos" -> pos
        "playlist-count" -> playlist.size
        "sub-count" -> subtitles.size
        else -> null
    }

    @JvmStatic fun getPropertyDouble(property: String): Double? = when (property) {
        "time-pos" -> timePos.takeIf { pos >= 0 }
        else -> null // nothing is decoded, so no duration is known
    }

    @JvmStatic fun getPropertyBoolean(property: String): Boolean? = when (property) {
        "pause" -> paused
        "idle-active" -> pos < 0
        else -> null
    }

    @JvmStatic fun getPropertyString(property: String): String? = when (property) {
        "path" -> playlist.getOrNull(pos)
        "vid" -> vid
        else -> options[property]
    }

    @JvmStatic fun setPropertyBoolean(property: String, value: Boolean) {
        if (property == "pause") paused = value
    }

    @JvmStatic fun setPropertyInt(property: String, value: Int) {
        if (property == "playlist-pos" && value in playlist.indices) go(value, 0.0)
    }

    @JvmStatic fun setPropertyString(property: String, value: String) {
        if (property == "vid") vid = value
    }
}
