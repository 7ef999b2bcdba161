package tv.own.owntv.player

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

/** The app's main player. */
class OwnTVPlayer(private val context: Context, private val settings: SettingsRepository) {
    private val currentItem = MutableStateFlow<PlayItem?>(null)
    val current: StateFlow<PlayItem?> = currentItem.asStateFlow()

    // Until the player lands, it stays where it was started.
    private var startedAtMs = 0L

    fun play(item: PlayItem, startPositionMs: Long = 0L) {
        currentItem.value = item
        startedAtMs = startPositionMs
    }

    fun positionMs(): Long = if (currentItem.value == null) 0L else startedAtMs

    fun durationMs(): Long = 0L

    fun stop() {
        currentItem.value = null
    }

    fun isLiveContent(): Boolean = currentItem.value?.type == MediaType.LIVE
}
