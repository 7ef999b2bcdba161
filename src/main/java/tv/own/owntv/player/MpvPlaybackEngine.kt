/*
 * Drives libmpv through MPVLib commands and properties, creating and initialising it the first
 * time load or setSubtitle needs it. Before that, the other calls either do nothing or return 0.
 * refresh reads the playlist position, playlist count and pause state back into the nav and
 * playing flows, so those flows change only when a method here calls refresh. Video uses the GPU
 * output with automatic hardware decoding.
 */
package tv.own.owntv.player

import android.content.Context
import `is`.xyz.mpv.MPVLib
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The engine over libmpv (its binding MPVLib): plays a playlist and steps through it. */
class MpvPlaybackEngine(private val context: Context) : PlaybackEngine {
    private val navFlow = MutableStateFlow(PlaylistNav())
    override val nav: StateFlow<PlaylistNav> = navFlow.asStateFlow()
    private val playingFlow = MutableStateFlow(false)
    override val playing: StateFlow<Boolean> = playingFlow.asStateFlow()
    private val audioOnlyFlow = MutableStateFlow(false)
    override val audioOnly: StateFlow<Boolean> = audioOnlyFlow.asStateFlow()
    override var onError: ((String) -> Unit)? = null

    /**
     * Never reset, so create and init run at most once for each engine.
     */
    private var started = false

    private fun mpv(): MPVLib {
        if (!started) {
            MPVLib.create(context)
            MPVLib.setOptionString("vo", "gpu")
            MPVLib.setOptionString("hwdec", "auto")
            MPVLib.init()
            started = true
        }
        return MPVLib
    }

    override fun load(url: String, startPositionMs: Long) = loadPlaylist(listOf(url), 0, startPositionMs)

    /** Plays [urls] from [index], at [startPositionMs] in that item; previous/next step through them. */
    fun loadPlaylist(urls: List<String>, index: Int, startPositionMs: Long = 0L) {
        val mpv = mpv()
        // The first address replaces the current playlist, and the rest are appended in order.
        urls.forEachIndexed { i, url -> mpv.command(arrayOf("loadfile", url, if (i == 0) "replace" else "append")) }
        // Index 0 is already current after the replace, so only a later index is set.
        if (index > 0) mpv.setPropertyInt("playlist-pos", index)
        // Example: 90500 ms becomes the absolute seek target "90.5" seconds.
        if (startPositionMs > 0) mpv.command(arrayOf("seek", (startPositionMs / 1000.0).toString(), "absolute"))
        mpv.setPropertyBoolean("pause", false)
        // Carries audio-only mode across loads, since a new file would otherwise pick a video
        // track.
        mpv.setPropertyString("vid", if (audioOnlyFlow.value) "no" else "auto")
        refresh()
    }

    fun previous() {
        if (started) MPVLib.command(arrayOf("playlist-prev"))
        refresh()
    }

    fun next() {
        if (started) MPVLib.command(arrayOf("playlist-next"))
        refresh()
    }

    private fun refresh() {
        val pos = if (started) MPVLib.getPropertyInt("playlist-pos") ?: -1 else -1
        val count = if (started) MPVLib.getPropertyInt("playlist-count") ?: 0 else 0
        // Example: with 3 items, position 1 gives both flags true, position 2 gives hasNext false,
        // and position -1 (nothing selected) gives both false.
        navFlow.value = PlaylistNav(hasPrev = pos > 0, hasNext = pos in 0 until count - 1)
        // Before start, pos is -1, so the check stops before MPVLib is asked for pause.
        playingFlow.value = pos >= 0 && MPVLib.getPropertyBoolean("pause") == false
    }

    /**
     * mpv reports seconds as doubles; 12.3456 becomes 12346 ms.
     */
    override fun positionMs(): Long =
        if (started) ((MPVLib.getPropertyDouble("time-pos") ?: 0.0) * 1000).roundToLong() else 0L

    override fun durationMs(): Long =
        if (started) ((MPVLib.getPropertyDouble("duration") ?: 0.0) * 1000).roundToLong() else 0L

    override fun togglePlayPause() {
        if (!started) return
        MPVLib.command(arrayOf("cycle", "pause"))
        refresh()
    }

    override fun setSubtitle(uri: String?, mimeType: String?) {
        val mpv = mpv()
        // The current external subtitle is removed first, so a null uri just clears it; mimeType
        // is not passed to mpv.
        mpv.command(arrayOf("sub-remove"))
        if (uri != null) mpv.command(arrayOf("sub-add", uri, "select"))
    }

    override fun enterAudioOnly() {
        audioOnlyFlow.value = true
        if (started) MPVLib.setPropertyString("vid", "no")
    }

    override fun exitAudioOnly() {
        audioOnlyFlow.value = false
        if (started) MPVLib.setPropertyString("vid", "auto")
    }

    override fun stop() {
        // refresh then reads the playlist state back after mpv has stopped.
        if (started) MPVLib.command(arrayOf("stop"))
        refresh()
    }
}
