/*
 * Wraps one lazily built ExoPlayer and turns its listener callbacks into state flows for phase,
 * play state, playlist navigation, track chips and frame rate. load sets a media item and prepares
 * it. setSubtitle rebuilds the same item with a side-loaded subtitle at the current position. stop
 * clears the media and resets the flows; release also drops the player, so the next call builds a
 * new one. The url field records whether anything is loaded and gates position, duration and the
 * idle phase, while audio-only mode and frame-rate matching are reapplied whenever a player is
 * built.
 */
package tv.own.owntv.player

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A Media3 ExoPlayer on the main looper, made when it first plays. */
class ExoPlaybackEngine(private val context: Context) : PlaybackEngine {
    /**
     * ERROR holds for as long as the player still reports its error; see the listener.
     */
    enum class Phase { IDLE, LOADING, PLAYING, PAUSED, ENDED, ERROR }

    private val phaseFlow = MutableStateFlow(Phase.IDLE)
    val phase: StateFlow<Phase> = phaseFlow.asStateFlow()
    /** Called on each change of [phase]. */
    var onPhase: ((Phase) -> Unit)? = null

    private val chipsFlow = MutableStateFlow<List<String>>(emptyList())
    /** What the selected tracks are: resolution, codecs, frame rate, audio channels. */
    val streamChips: StateFlow<List<String>> = chipsFlow.asStateFlow()

    private val navFlow = MutableStateFlow(PlaylistNav())
    override val nav: StateFlow<PlaylistNav> = navFlow.asStateFlow()
    private val playingFlow = MutableStateFlow(false)
    override val playing: StateFlow<Boolean> = playingFlow.asStateFlow()
    private val audioOnlyFlow = MutableStateFlow(false)
    override val audioOnly: StateFlow<Boolean> = audioOnlyFlow.asStateFlow()
    override var onError: ((String) -> Unit)? = null

    private val frameRateFlow = MutableStateFlow<Float?>(null)
    /** The playing video's frame rate, when its format tells it. */
    val frameRate: StateFlow<Float?> = frameRateFlow.asStateFlow()

    /** With it on, the display switches to the video's frame rate where it can do so seamlessly. */
    var matchFrameRate = false
        set(value) {
            field = value
            applyFrameRateStrategy()
        }

    /**
     * Null until the first player() call, and null again after release.
     */
    private var exo: ExoPlayer? = null
    /**
     * Null when nothing is loaded; positionMs, durationMs and the listener's fallback phase all
     * treat null as idle.
     */
    private var url: String? = null
    /**
     * Cleared on each load, so a subtitle set for one address never carries over to the next.
     */
    private var subtitle: MediaItem.SubtitleConfiguration? = null

    /** The address playing, and its side-loaded subtitle's. */
    val playingUrl: String? get() = url
    val subtitleUri: String? get() = subtitle?.uri?.toString()

    private val listener = object : Player.Listener {
        // onEvents runs once per batch of player changes, so the flows are refreshed from the
        // player's whole state rather than event by event.
        override fun onEvents(player: Player, events: Player.Events) {
            playingFlow.value = player.playWhenReady
            navFlow.value = PlaylistNav(player.hasPreviousMediaItem(), player.hasNextMediaItem())
            // After onPlayerError sets ERROR, later events cannot overwrite it while the error
            // remains on the player.
            if (phaseFlow.value == Phase.ERROR && player.playerError != null) return
            // In STATE_IDLE the current phase is kept while an address is loaded, and becomes IDLE
            // once stop has cleared url.
            setPhase(when (player.playbackState) {
                Player.STATE_BUFFERING -> Phase.LOADING
                Player.STATE_READY -> if (player.playWhenReady) Phase.PLAYING else Phase.PAUSED
                Player.STATE_ENDED -> Phase.ENDED
                else -> if (url == null) Phase.IDLE else phaseFlow.value
            })
        }

        override fun onPlayerError(error: PlaybackException) {
            setPhase(Phase.ERROR)
            // Example: code name ERROR_CODE_IO_NETWORK_CONNECTION_FAILED with a cause message
            // "timeout" reaches onError as "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: timeout";
            // without a cause message the error's own message is used, and nulls are dropped.
            onError?.invoke(listOfNotNull(error.errorCodeName, error.cause?.message ?: error.message).joinToString(": "))
        }

        override fun onTracksChanged(tracks: Tracks) {
            chipsFlow.value = chips(tracks)
            // Takes the first selected video group that has a track with a known frame rate
            // (Media3 reports an unknown rate as a negative value), and null when there is none.
            frameRateFlow.value = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
                .firstNotNullOfOrNull { g -> (0 until g.length).map(g::getTrackFormat).firstOrNull { it.frameRate > 0 }?.frameRate }
        }
    }

    private fun setPhase(value: Phase) {
        // Skips repeats, so onPhase fires only on a real change.
        if (phaseFlow.value == value) return
        phaseFlow.value = value
        onPhase?.invoke(value)
    }

    /**
     * Built on the main looper, so the player must be used from the main thread. The listener,
     * audio-only mode and frame-rate strategy are applied here, so a player rebuilt after release
     * gets them too.
     */
    private fun player(): ExoPlayer = exo ?: ExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build().also {
        it.addListener(listener)
        exo = it
        applyAudioOnly()
        applyFrameRateStrategy()
    }

    private fun applyFrameRateStrategy() {
        exo?.videoChangeFrameRateStrategy =
            if (matchFrameRate) C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
    }

    private fun mediaItem(address: String) =
        MediaItem.Builder().setUri(address).setSubtitleConfigurations(listOfNotNull(subtitle)).build()

    override fun load(url: String, startPositionMs: Long) {
        this.url = url
        subtitle = null
        chipsFlow.value = emptyList()
        setPhase(Phase.LOADING)
        player().run {
            // A negative start position is clamped to 0.
            setMediaItem(mediaItem(url), startPositionMs.coerceAtLeast(0L))
            playWhenReady = true
            prepare()
        }
    }

    /**
     * Returns 0 while nothing is loaded, even if a player exists.
     */
    override fun positionMs(): Long = if (url == null) 0L else exo?.currentPosition ?: 0L

    /**
     * ExoPlayer reports TIME_UNSET when the duration is unknown, as with live streams; that case
     * becomes 0.
     */
    override fun durationMs(): Long = exo?.duration?.takeIf { url != null && it != C.TIME_UNSET } ?: 0L

    override fun togglePlayPause() {
        val player = exo ?: return
        // At the end it plays again from the start, whatever playWhenReady was left at.
        val ended = player.playbackState == Player.STATE_ENDED
        if (ended) player.seekTo(0L)
        // Example: paused mid-stream gives true; playing gives false; ended, with either value,
        // seeks to 0 and gives true.
        player.playWhenReady = ended || !player.playWhenReady
    }

    override fun setSubtitle(uri: String?, mimeType: String?) {
        // A null uri removes the side-loaded subtitle; the default selection flag lets the track
        // selector pick it.
        subtitle = uri?.let {
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(it)).setMimeType(mimeType)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
        }
        // With nothing loaded, the configuration is only stored, and the next load clears it.
        val address = url ?: return
        // A side-loaded subtitle is part of the media item: the item is set again where it was.
        player().run {
            // The subtitle lives in the media item, so the item is replaced and prepared again at
            // currentPosition to keep the place.
            setMediaItem(mediaItem(address), currentPosition)
            prepare()
        }
    }

    override fun enterAudioOnly() {
        audioOnlyFlow.value = true
        applyAudioOnly()
    }

    override fun exitAudioOnly() {
        audioOnlyFlow.value = false
        applyAudioOnly()
    }

    /** In audio-only mode the video track is not selected, so nothing is decoded for it. */
    private fun applyAudioOnly() {
        val player = exo ?: return
        // When no player exists yet, player() calls this on creation, so the stored mode still
        // takes effect.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, audioOnlyFlow.value).build()
    }

    /**
     * Builds the player if needed, so a surface can attach before anything is loaded.
     */
    fun attachSurface(view: SurfaceView) = player().setVideoSurfaceView(view)

    fun detachSurface(view: SurfaceView) {
        exo?.clearVideoSurfaceView(view)
    }

    override fun stop() {
        url = null
        subtitle = null
        exo?.run {
            stop()
            clearMediaItems()
        }
        chipsFlow.value = emptyList()
        frameRateFlow.value = null
        playingFlow.value = false
        setPhase(Phase.IDLE)
    }

    /** Frees the decoder; the engine makes a new player if it plays again. */
    fun release() {
        stop()
        // The player is released and dropped; player() builds a fresh one on the next use.
        exo?.release()
        exo = null
    }
}

/**
 * Collects labels for every selected track, then removes duplicates. Example: a 1080-line H.264
 * video at 23.976 fps with 6-channel AC3 audio gives ["1080p", "H.264", "24 fps", "AC3", "5.1"]; a
 * second AAC audio track adds no second "AAC".
 */
private fun chips(tracks: Tracks): List<String> {
    val out = mutableListOf<String>()
    for (group in tracks.groups) {
        for (i in 0 until group.length) {
            if (!group.isTrackSelected(i)) continue
            val format = group.getTrackFormat(i)
            when (group.type) {
                C.TRACK_TYPE_VIDEO -> {
                    // Heights of 2160 and above show as "4K"; a height of 720 shows as "720p".
                    if (format.height > 0) out += if (format.height >= 2160) "4K" else "${format.height}p"
                    codecLabel(format)?.let(out::add)
                    if (format.frameRate > 0) out += "${format.frameRate.roundToInt()} fps"
                }
                C.TRACK_TYPE_AUDIO -> {
                    codecLabel(format)?.let(out::add)
                    // Any other channel count adds no label.
                    when (format.channelCount) {
                        1 -> out += "Mono"
                        2 -> out += "Stereo"
                        6 -> out += "5.1"
                        8 -> out += "7.1"
                    }
                }
            }
        }
    }
    return out.distinct()
}

/**
 * Unlisted types show the part after the slash in upper case, for example "audio/opus" becomes
 * "OPUS"; a format without a sample type gives no label.
 */
private fun codecLabel(format: Format): String? = when (val mime = format.sampleMimeType) {
    null -> null
    MimeTypes.VIDEO_H264 -> "H.264"
    MimeTypes.VIDEO_H265 -> "HEVC"
    MimeTypes.VIDEO_MPEG2 -> "MPEG-2"
    MimeTypes.AUDIO_AAC -> "AAC"
    MimeTypes.AUDIO_AC3 -> "AC3"
    MimeTypes.AUDIO_E_AC3 -> "E-AC3"
    MimeTypes.AUDIO_MPEG -> "MP3"
    MimeTypes.AUDIO_RAW -> "PCM"
    else -> mime.substringAfter('/').uppercase()
}
