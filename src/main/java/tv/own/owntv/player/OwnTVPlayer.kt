package tv.own.owntv.player

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository

/** What the app asks the player to play: the stream address that the caller computed from a source. */
data class PlayItem(
    val url: String,
    val type: MediaType,
    val itemId: Long,
    val title: String,
    val sourceId: Long = 0L,
    val seriesId: Long = 0L,
)

/**
 * The app's main player: live on ExoPlayer, films and episodes on the VOD engine (ExoPlayer or
 * libmpv). With the external-player setting on, the address goes to another app instead.
 */
class OwnTVPlayer(
    private val context: Context,
    private val settings: SettingsRepository,
    private val engines: PlaybackEngines,
    private val watchSession: WatchSession,
) {
    private val currentItem = MutableStateFlow<PlayItem?>(null)
    val current: StateFlow<PlayItem?> = currentItem.asStateFlow()

    private var engine: PlaybackEngine? = null

    /** The engine playing now, if any. */
    val activeEngine: PlaybackEngine? get() = engine

    fun play(item: PlayItem, startPositionMs: Long = 0L) {
        if (settings.externalPlayer.value) {
            stop()
            playExternally(item)
            return
        }
        val next = engines.forType(item.type)
        if (engine != null && engine !== next) engine?.stop()
        currentItem.value?.let { if (it.sourceId != item.sourceId) watchSession.close(it.sourceId) }
        watchSession.open(item.sourceId)
        engine = next
        currentItem.value = item
        next.onError = { message -> appendPlaybackError(context, item, message) }
        engines.exo.matchFrameRate = settings.autoFrameRate.value
        next.load(item.url, startPositionMs)
    }

    private fun playExternally(item: PlayItem) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(item.url), "video/*")
            .putExtra(Intent.EXTRA_TITLE, item.title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            appendPlaybackError(context, item, "No app plays it: ${e.message}")
        }
    }

    fun positionMs(): Long = engine?.positionMs() ?: 0L

    fun durationMs(): Long = engine?.durationMs() ?: 0L

    fun enterAudioOnly() {
        engine?.enterAudioOnly()
    }

    fun exitAudioOnly() {
        engine?.exitAudioOnly()
    }

    /** Moves films and episodes to the other engine; what plays goes on there where it was. */
    fun toggleVodEngine() {
        engines.toggleVod()
        val item = currentItem.value ?: return
        if (item.type == MediaType.LIVE) return
        val at = positionMs()
        val audioOnly = engine?.audioOnly?.value == true
        play(item, at)
        if (audioOnly) engine?.enterAudioOnly()
    }

    fun stop() {
        engine?.stop()
        engine?.onError = null
        engine = null
        currentItem.value?.let { watchSession.close(it.sourceId) }
        currentItem.value = null
    }

    fun isLiveContent(): Boolean = currentItem.value?.type == MediaType.LIVE
}
