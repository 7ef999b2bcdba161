package tv.own.owntv.core.subtitles

import java.io.File

/** The subtitles of what the player plays. */
class SubtitleController {
    /** Loads a local subtitle file; throws when the file can't be used. */
    suspend fun applyLocal(file: File) {
    }

    fun clear() {
    }
}
