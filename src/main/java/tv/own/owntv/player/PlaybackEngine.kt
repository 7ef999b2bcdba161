package tv.own.owntv.player

import kotlinx.coroutines.flow.StateFlow

/** Whether the engine's playlist holds an item before or after the one playing. */
data class PlaylistNav(val hasPrev: Boolean = false, val hasNext: Boolean = false)

/** One way of playing a stream: Media3 ExoPlayer or libmpv. Each call comes on the main thread. */
interface PlaybackEngine {
    val nav: StateFlow<PlaylistNav>
    val playing: StateFlow<Boolean>
    val audioOnly: StateFlow<Boolean>

    /** Called with a message when the stream fails. */
    var onError: ((String) -> Unit)?

    fun load(url: String, startPositionMs: Long = 0L)
    fun positionMs(): Long
    fun durationMs(): Long
    fun togglePlayPause()

    /** Adds a side-loaded subtitle file (its address and MIME type) to what plays; null removes it. */
    fun setSubtitle(uri: String?, mimeType: String?)

    fun enterAudioOnly()
    fun exitAudioOnly()
    fun stop()
}
