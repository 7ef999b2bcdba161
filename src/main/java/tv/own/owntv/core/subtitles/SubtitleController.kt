/*
 * Side-loads a local subtitle file into whichever engine the player has active, and tracks which
 * file is in use. applyLocal picks a MIME type from the file extension and parses the file off the
 * main thread with Media3's default parser to check that it holds cues. Only then does it give the
 * file's URI to the engine and record the file in active; clear undoes both. context mirrors the
 * player's current item for a subtitle search.
 */
package tv.own.owntv.core.subtitles

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.player.OwnTVPlayer

/** The subtitles of what the main player plays: a local file side-loaded into its engine. */
class SubtitleController(private val player: OwnTVPlayer) {
    /** What plays, as a subtitle search needs it. */
    data class Context(val title: String = "", val type: MediaType? = null, val itemId: Long = 0L, val seriesId: Long = 0L)

    /**
     * Eager sharing starts collecting when the controller is built. An empty Context stands for
     * nothing playing.
     */
    val context: StateFlow<Context> = player.current
        .map { item -> item?.let { Context(it.title, it.type, it.itemId, it.seriesId) } ?: Context() }
        .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), SharingStarted.Eagerly, Context())

    private val activeFlow = MutableStateFlow<File?>(null)
    /** The subtitle file in use, if any. */
    val active: StateFlow<File?> = activeFlow.asStateFlow()

    /** Loads a local subtitle file; throws when the file can't be used. */
    suspend fun applyLocal(file: File) {
        // The extension is checked first, so an unsupported file fails before any disk read.
        val mimeType = mimeTypeOf(file) ?: throw IllegalArgumentException("Not a subtitle file: ${file.name}")
        // Reading and parsing run on the IO dispatcher. A path that is not a regular file throws
        // FileNotFoundException.
        val cues = withContext(Dispatchers.IO) {
            if (!file.isFile) throw FileNotFoundException(file.path)
            countCues(mimeType, file.readBytes())
        }
        // A file the parser could not read also counts 0 here, so it is rejected the same way as
        // an empty one.
        if (cues == 0) throw IllegalArgumentException("No subtitles in ${file.name}")
        val engine = player.activeEngine ?: throw IllegalStateException("Nothing is playing")
        engine.setSubtitle(Uri.fromFile(file).toString(), mimeType)
        // Set only after the engine accepts the file. Any earlier throw leaves the previous file
        // in place.
        activeFlow.value = file
    }

    fun clear() {
        // Returns early when nothing is loaded, so the engine is not touched.
        if (activeFlow.value == null) return
        player.activeEngine?.setSubtitle(null, null)
        activeFlow.value = null
    }
}

/**
 * Matching ignores case: "Movie.SRT" maps to SubRip.
 */
private fun mimeTypeOf(file: File): String? = when (file.extension.lowercase()) {
    "srt" -> MimeTypes.APPLICATION_SUBRIP
    "vtt" -> MimeTypes.TEXT_VTT
    "ass", "ssa" -> MimeTypes.TEXT_SSA
    "ttml", "dfxp" -> MimeTypes.APPLICATION_TTML
    else -> null
}

/** The cues Media3's parser for [mimeType] reads from [data]; a file it can't read has none. */
@OptIn(UnstableApi::class)
private fun countCues(mimeType: String, data: ByteArray): Int {
    val format = Format.Builder().setSampleMimeType(mimeType).build()
    val factory = DefaultSubtitleParserFactory()
    // A format the factory cannot parse counts as having no cues.
    if (!factory.supportsFormat(format)) return 0
    var count = 0
    return try {
        // The callback counts cue groups that hold at least one cue, not individual lines. Any
        // parse exception makes the count 0.
        factory.create(format).parse(data, SubtitleParser.OutputOptions.allCues()) { cues -> if (cues.cues.isNotEmpty()) count++ }
        count
    } catch (e: Exception) {
        0
    }
}
